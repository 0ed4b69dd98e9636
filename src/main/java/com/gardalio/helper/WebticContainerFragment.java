package com.gardalio.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.LoginFragment;
import com.gardalio.webtic2.WebticFragment;

import it.gardalio.moderno.R;

public class WebticContainerFragment extends BaseContainerFragment {
    private boolean mIsViewInited;
    private Bundle bundle;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        bundle = getArguments();
        return inflater.inflate(R.layout.container_fragment, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mIsViewInited) {
            initView();
        }
	}

    private void initView() {
        // The application context must be a DataManager; logged-in users see WebticFragment,
        // others a login screen.
        if (((DataManager)getActivity().getApplicationContext()).getStateManager().getIsLogged()) {
            replaceFragment(new WebticFragment(), false);
        } else {
            Fragment fragment = new LoginFragment();
            Bundle bundle = new Bundle();
            // The "fromWebtic" flag lets LoginFragment know which tab sent it.
            bundle.putBoolean("fromWebtic", true);
            fragment.setArguments(bundle);
            replaceFragment(fragment, false);
        }
    }

}
