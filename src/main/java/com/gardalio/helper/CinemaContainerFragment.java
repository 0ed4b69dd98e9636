package com.gardalio.helper;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.CinemaFragment;
import com.gardalio.webtic2.SchedaCinemaFragment;

import it.gardalio.moderno.R;

/**
 * Container for the cinema tab; its root is a single cinema sheet or the cinema list, depending on
 * Constants.SingleCinema.
 */
public class CinemaContainerFragment extends BaseContainerFragment{

    private boolean mIsViewInited;
    private Intent mIntent;
    private Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bundle = getArguments();
        return inflater.inflate(R.layout.container_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The root is built once, and again for a new intent (a push opened), whose request its
        // screens read; a return to the tab keeps the child back stack.
        if (!mIsViewInited || mIntent != getActivity().getIntent()) {
            mIsViewInited = true;
            mIntent = getActivity().getIntent();
            initView();
        }
    }

    private void initView() {
        // SingleCinema is a Boolean and auto-unboxes here.
        if (Constants.SingleCinema) {
        	replaceFragment(new SchedaCinemaFragment(), false);
        } else {
        	replaceFragment(new CinemaFragment(), false);
        }
    }
}
