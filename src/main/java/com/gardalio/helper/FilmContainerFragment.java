package com.gardalio.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.FilmFragment;

import it.gardalio.moderno.R;

public class FilmContainerFragment extends BaseContainerFragment{

    private boolean mIsViewInited;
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

        if (!mIsViewInited) {
            initView();
        }
    }

    private void initView() {
        replaceFragment(new FilmFragment(), false);
    }
}
