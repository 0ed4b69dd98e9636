/*
 * Chooses the screen of the Webtic tab from the login state in the application's DataManager. It
 * shows a WebticFragment when the user is logged in, and otherwise a LoginFragment given
 * "fromWebtic" = true. onDestroyView stores the login state as the view goes away.
 * onActivityCreated rebuilds the child when the tab is first shown or when that state has changed
 * since.
 */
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
    /**
     * False until the first onDestroyView; it matters only once mIsViewInited is true.
     */
    private boolean mIsLogged;
    private Bundle bundle;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        bundle = getArguments();
        return inflater.inflate(R.layout.container_fragment, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the tab's screens are kept on return, unless the user logged in or out since leaving it
        if (!mIsViewInited || mIsLogged != ((DataManager)getActivity().getApplicationContext()).getStateManager().getIsLogged()) {
            mIsViewInited = true;
            initView();
        }
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getActivity() must still return the host here; the stored value is what the next
        // onActivityCreated compares with.
        mIsLogged = ((DataManager)getActivity().getApplicationContext()).getStateManager().getIsLogged();
    }

    private void initView() {
        if (((DataManager)getActivity().getApplicationContext()).getStateManager().getIsLogged()) {
            replaceFragment(new WebticFragment(), false);
        } else {
            Fragment fragment = new LoginFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromWebtic", true);
            fragment.setArguments(bundle);
            replaceFragment(fragment, false);
        }
    }

}
