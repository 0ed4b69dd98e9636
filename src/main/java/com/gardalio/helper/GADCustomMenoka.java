/*
 * Lets the Google Mobile Ads mediation layer show an interstitial taken from the app's own ad API.
 * requestInterstitialAd stores the context and listener, asks APIMobileADV for HTML using the
 * server parameter, and reports success or failure. showInterstitial depends on a successful load
 * and shows that HTML either as a YouTube trailer or in a web view.
 */
package com.gardalio.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gardalio.helper.api.APIMobileADV;
import com.gardalio.webtic2.TrailerActivity;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.thefinestartist.finestwebview.FinestWebView;

public class GADCustomMenoka implements CustomEventInterstitial {

    private Context mContext;
    private CustomEventInterstitialListener mListener;
    private String html;

	@Override
	public void requestInterstitialAd(final Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest,
                                      Bundle customEventExtras) {
        this.mContext = context;
        this.mListener = listener;
        if (Constants.DEBUG) Log.d("INTERSTITIAL", "GADCustomMenoka " + serverParameter);

		new APIMobileADV(context, new APIMobileADV.APIMobileADVCallback() {
			@Override
			public void onAPIMobileADVOk(String html) {
                // Kept on the adapter because showInterstitial reads it later; onDestroy clears
                // it.
                GADCustomMenoka.this.html = html;
                listener.onAdLoaded();

			}
			@Override
			public void onAPIMobileADVError(String error) {
                // The error text is dropped; the listener only receives code 0.
                listener.onAdFailedToLoad(0);
			}
		}).getAdvForApp(serverParameter);
	}

	@Override
	public void showInterstitial() {
        if (Constants.DEBUG) Log.d("INTERSTITIAL", "HTML: " + html);
        if (html != null) {
			// If the HTML holds a YouTube link, that video plays in TrailerActivity. Only the
			// web-view branch calls onAdClosed on the listener.
			if(DataManager.getYouTubeId(html)!=null)
			{
				String youtubeid=DataManager.getYouTubeId(html);
				Intent intent = new Intent(mContext, TrailerActivity.class);
				intent.putExtra("url", youtubeid);
				intent.putExtra("type", "youtube");
				mContext.startActivity(intent);
			}
			else
			{
				new FinestWebView.Builder(mContext).show(html);
				mListener.onAdClosed();
			}

        }
	}
    @Override
    public void onDestroy() {
        html = null;
    }
    @Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}
}
