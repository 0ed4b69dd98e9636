/*
 * Hosts the promo screen in a tab container. onCreateView inflates the shared container layout and
 * keeps the arguments. onActivityCreated then puts a PromoFragment into it through
 * replaceFragment, and it does this only the first time. With Constants.Caligoo set, the
 * PromoFragment is kept on MainActivity and reused whenever that field is already filled;
 * otherwise a new one is made each time.
 */
package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.MainActivity;
import com.gardalio.webtic2.PromoFragment;

import it.gardalio.moderno.R;

public class PromoContainerFragment extends BaseContainerFragment {
    /**
     * Set on the first onActivityCreated and never cleared, so later calls on this instance skip
     * initView.
     */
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
            mIsViewInited = true;
            initView();
        }
    }

    /**
     * Reached only while mIsViewInited is false, i.e. on the first onActivityCreated; a return to
     * the tab keeps the child fragment.
     */
    private void initView() {
        if (Constants.Caligoo) {
            // The cast assumes the host activity is MainActivity; its promoFragment field is
            // created here only when still null.
            if (((MainActivity) getActivity()).promoFragment == null) {
                ((MainActivity) getActivity()).promoFragment = new PromoFragment();
            }
            replaceFragment(
                    ((MainActivity) getActivity()).promoFragment,
                    false);

        } else {
            replaceFragment(new PromoFragment(), false);
        }

    }
}
