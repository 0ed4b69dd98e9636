/*
 * Asks the cinema web service to send an account confirmation message to an email address and
 * reports the outcome to a callback. sendEmail URL-encodes the address into a GET query and starts
 * an AsyncTask. The task shows a blocking progress dialog, fetches the reply off the UI thread and
 * reads the Message field of its userdata JSON object. A network, parse or missing-field failure
 * yields null, which is reported as an error; otherwise the message goes to the success callback.
 * The context must be an AppCompatActivity, since results are delivered through runOnUiThread on
 * it.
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
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class APIActivationEmail {
	
	protected Context context;
	
	/**
	 * May be null; each delivery checks it first, and the result is then dropped.
	 */
	private APIActivationEmailCallback mFragmentCallback;
	
    private static String url = "";


	public APIActivationEmail(Context context, APIActivationEmailCallback mFragmentCallback) {
		this.context = context;
		this.mFragmentCallback = mFragmentCallback;
	}

	/**
	 * Encodes the address as UTF-8 for the query string, so @ is sent as %40 and + as %2B. A null
	 * email skips encoding and appears in the query as the text null.
	 */
	public void sendEmail(String email) {
		String encodedEmail = email;
		if (email != null) {
			try {
				encodedEmail = URLEncoder.encode(email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// url is static, so each call hands its own value to its task; overlapping calls each send
		// their own address.
		this.url = "http://www.cinemaservice.example/wtjsonservices.ashx?wtid=sendConfirmAccount&email=" + encodedEmail;
		
		// Logs the full request URL, including the address, only in debug builds.
		if (Constants.DEBUG) {
			Log.d("APIActivationEmail", this.url);
		}
			
		XMLParse parse = new XMLParse();
		parse.execute(this.url);
	}
		

	/**
	 * This is the callback from the APIActivationEmail
	 * */
	public interface APIActivationEmailCallback {
		/**
		 * Receives the server's Message text on success.
		 */
		void onAPIActivationEmailOk(String s);

		/**
		 * Called with an empty string; the cause of the failure is not passed on.
		 */
		void onAPIActivationEmailError(String s);
	}

	private class XMLParse extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new task instance is created for each request, so this builds and shows a fresh
			// dialog that can't be cancelled.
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

                HttpGet httpGet = new HttpGet(args[0]);

                HttpParams httpParams = new BasicHttpParams();
                // 30 000 ms, used as both the connect timeout and the socket read timeout.
                int some_reasonable_timeout = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
                HttpClient httpClient = new DefaultHttpClient(httpParams);

                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity entity = httpResponse.getEntity();

                String responseString = EntityUtils.toString(entity);
                httpClient.getConnectionManager().shutdown();

                if (responseString != null) {
                    try {
                        // creating new JSON Object
                        JSONObject jObj = new JSONObject(responseString);

                        // A reply without a userdata object, or with no Message inside it, throws
                        // and is caught by the empty catch. That ends in the null return and so in
                        // the error callback.
                        JSONObject dataObj = (JSONObject) jObj.get("userdata");

                        if (dataObj != null) {
                            return dataObj.getString("Message");
                        }

                    }
                    catch (Exception e) {}
                }

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {

			// onPostExecute already runs on the UI thread, so runOnUiThread runs these blocks at
			// once and in order: the dialog is dismissed before any callback fires.
			try {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						// HIDE LOADING POPUP
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					}
				});
			} catch (Exception e) {}
			
			if (result == null) {
				
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIActivationEmailError("");
						}
					}
				});
				
				return;
			}
			
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					if (mFragmentCallback != null) {
						mFragmentCallback.onAPIActivationEmailOk(result);
					}
				}
			});
		}
	}
	
}
