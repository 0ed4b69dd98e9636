package com.gardalio.webtic2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * One news item of the "Oggi al cinema" feed: its HTML (argument "html") in a web view.
 */
public class OACFeedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A null base URL leaves relative links and images in the HTML with nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, getArguments().getString("html"), "text/html", "UTF-8", null);
        return webView;
    }
}
