/*
 * Fetches a text response from the mobile-ads endpoint on a background thread and hands it to a
 * caller-supplied callback on the UI thread. getAdvForApp builds the URL into the static url field
 * and then starts a fresh XMLParse task. The task shows a blocking progress dialog, performs an
 * HTTP GET with 30-second timeouts, and keeps the body only when the status is 200. It then
 * dismisses the dialog and calls either onAPIMobileADVOk with the body or onAPIMobileADVError with
 * an empty string.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;

import it.gardalio.moderno.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

// ----------------------------------------------
//	API_MobileADV
// ----------------------------------------------
public class APIMobileADV {

	// protected
	protected Context context;

	// private
	private static String url = "";
	/**
	 * Receives the outcome; may be null, in which case results are dropped silently.
	 */
	private APIMobileADVCallback mFragmentCallback;

	/**
	 * The context must be an AppCompatActivity, because onPostExecute casts it to run its
	 * callbacks.
	 */
	public APIMobileADV(Context c, APIMobileADVCallback callback) {
		context = c;
		mFragmentCallback = callback;
	}

	// public

	public void getAdvForApp(String xmlCPostString) {

		// url
		url = "https://adv.example/mobileadv/index/"+xmlCPostString;        
		// stampa
		if (Constants.DEBUG)
			Log.d("APIMobileADV", url);

		// A new task is needed on every call because an AsyncTask instance can run only once.
		// Since url is static, the task reads whatever the most recent call to this method stored
		// there.
		XMLParse getParse = new XMLParse();

		getParse.execute();
	}

	// private <-> AsyncTask

	private class XMLParse extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;
		// mostra il dialog prima dell'esecuzione
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Each call builds a new task, so pDialog is still null here and a non-cancelable
			// dialog is always shown until onPostExecute dismisses it.
			if (pDialog == null || !pDialog.isShowing()) {

				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... args) {

			try {

				// client
				BasicHttpParams httpParameters = new BasicHttpParams();

				// Both limits are in milliseconds: 30 seconds to connect and 30 seconds of silence
				// while reading.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet verifyGet = new HttpGet(url);
				HttpResponse response;

				response = httpClient.execute(verifyGet);

				String responseBody = null;

				// The body is consumed before the status is checked, so a non-200 response is
				// still read in full and then discarded.
				responseBody = EntityUtils.toString(response.getEntity());

				int statusCode = response.getStatusLine().getStatusCode();

				// Only an exact 200 counts as success; for example, a 204 or a 500 returns null
				// and ends in the error callback.
				if (statusCode == 200) {
					if (responseBody != null) {
						return responseBody;
					} else {
						return null;
					}
				} else {
					return null;
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}

			// Reached only when an exception was caught, and the null leads to
			// onAPIMobileADVError.
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {

			// onPostExecute already runs on the UI thread, so runOnUiThread executes the dismissal
			// immediately. Any exception here, including a failed cast, is swallowed.
			try {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (pDialog != null && pDialog.isShowing())
							pDialog.dismiss();
					}
				});

			} catch (Exception e) {
			}

			// The error callback always gets an empty string, so the caller cannot tell a timeout
			// from a bad status.
			if (result == null) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (mFragmentCallback != null)
							mFragmentCallback.onAPIMobileADVError("");
					}
				});

			} else {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (mFragmentCallback != null)
							mFragmentCallback.onAPIMobileADVOk(result);
					}
				});
			}
		}
	}

	//----------------------------------------------

	// callback

	public interface APIMobileADVCallback {
		// MobileADV ok
		void onAPIMobileADVOk(String result);

		// MobileADV error
		void onAPIMobileADVError(String error);
	}
}
