/*
 * Shows a fixed web page in a full-screen dialog that has a close button. newInstance stores the
 * given int under "instance" in the arguments. onCreate sets the full-screen style and makes the
 * dialog cancelable, and onCreateView inflates the layout once and loads the page. onStart then
 * stretches the dialog window to fill the screen.
 */
package com.gardalio.webtic2;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

public class PopupFragment extends DialogFragment {
    private static final String TAG = "PopupFragment";

    /**
     * Factory method. The int travels in the arguments bundle, so it survives when the fragment is
     * recreated.
     */
    public static PopupFragment newInstance(int instance) {
        PopupFragment mf = new PopupFragment();

        Bundle args = new Bundle();
        args.putInt("instance", instance);
        mf.setArguments(args);
        return mf;
    }


    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is shown embedded rather than as a dialog, so the
        // resize is skipped then.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Both dimensions match the parent, so the dialog window covers the whole screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the style to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        setCancelable(true);
    }

    private View rootView;

    private MyStateManager stateManager;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The view is inflated only once and then reused when onCreateView runs again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.popup_webview, container, false);
        }

        //init State Manager
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        WebView web = (WebView) rootView.findViewById(R.id.popup_webview);
        // The page is loaded again each time the view is created.
        web.loadUrl("https://secure.cinema-tickets.example/angwt/partials/app/webtic/privacy-it-0.html");

        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.popup_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog the same way a back press would, since the dialog is
                // cancelable.
                dismiss();
            }
        });
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



}
