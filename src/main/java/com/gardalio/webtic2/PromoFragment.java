package com.gardalio.webtic2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;

/**
 * The promo tab's root: the page at Constants.kPromoUrl.
 */
public class PromoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((DataManager) getActivity().getApplicationContext()).getStateManager()
                .setCurFragment((BaseContainerFragment) getParentFragment());
        WebView webView = new WebView(getActivity());
        // With a client set, links open inside this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Constants.kPromoUrl);
        return webView;
    }
}
