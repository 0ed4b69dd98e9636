package com.gardalio.helper;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.FilmFragment;

import it.gardalio.moderno.R;

public class FilmContainerFragment extends BaseContainerFragment{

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
        replaceFragment(new FilmFragment(), false);
    }
}
