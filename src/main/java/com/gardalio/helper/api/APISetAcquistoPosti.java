/*
 * Submits a seat purchase as an authenticated form POST and turns the <EsitoTransazione> element
 * of the XML reply into a map of child tag names to their text. acquistaPosti stores the purchase
 * endpoint in the static url field and passes the form pairs to a new XMLParse task. That task
 * shows a progress dialog, posts with 30-second timeouts and parses the reply. Success requires
 * the map's "esito" entry to equal "true" exactly. Then onAPISetAcquistoPostiOk gets the whole
 * map; otherwise onAPISetAcquistoPostiError gets "DescrizioneErrore" when present, or an empty
 * string.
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// ----------------------------------------------
//	APISetAcquistoPosti
// ----------------------------------------------
public class APISetAcquistoPosti {

	// protected
	protected Context context;

	// private
	private static String url = "";
	/**
	 * Optional; when null, the outcome is dropped after the dialog closes.
	 */
	private APISetAcquistoPostiCallback mFragmentCallback;

	/**
	 * The context must be an AppCompatActivity, because the callbacks are posted through a cast to
	 * that class.
	 */
	public APISetAcquistoPosti(Context c, APISetAcquistoPostiCallback callback) {
		context = c;
		mFragmentCallback = callback;
	}

	//----------------------------------------------

	// public : UTILS

	public void acquistaPosti(List<NameValuePair> params) {

		// url
		url = "https://tickets.example/mobile/WSC_Iphone.asmx/setAcquistoPostiIPHTrackId";
		// stampa
		if (Constants.DEBUG)
			Log.d("APISetAcquistoPosti", url);

		// The form pairs go through the constructor because execute is called without arguments. A
		// fresh task per purchase is required since an AsyncTask runs only once.
		XMLParse getParse = new XMLParse(params);

		getParse.execute();
	}

	// private <-> AsyncTask

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String> > {

		private ProgressDialog pDialog;
		// mostra il dialog prima dell'esecuzione
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A new task always starts with pDialog null, so the non-cancelable dialog is always
			// shown during the purchase.
			if (pDialog == null || !pDialog.isShowing()) {

				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		// passaggio di informazioni
		private List<NameValuePair> param;

		/**
		 * Keeps the caller's pairs by reference until doInBackground encodes them.
		 */
		public XMLParse(List<NameValuePair> params) {
			super();

			param = params;
		}

		@Override
		protected HashMap<String, String> doInBackground(String... args) {

			try {

				// client
				BasicHttpParams httpParameters = new BasicHttpParams();

				// Both timeouts are 30,000 ms: 30 seconds to connect and 30 seconds between
				// received data.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost verifyGet = new HttpPost(url);
				HttpResponse response;
				// Basic credentials are attached before sending, encoded as UTF-8.
				verifyGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"), "UTF-8", false));       

				// execute() with no arguments gives an empty, non-null args array, so the form
				// body is always set.
				if (args != null) {

					verifyGet.setEntity(new UrlEncodedFormEntity(param));
				}

				response = httpClient.execute(verifyGet);

				String responseBody = null;

				// The body is fully buffered before the connection manager is shut down, so
				// parsing does not need the connection.
				responseBody = EntityUtils.toString(response.getEntity());
				httpClient.getConnectionManager().shutdown();

				XmlPullParserFactory factory;

				try {

					factory = XmlPullParserFactory.newInstance();

					XmlPullParser xpp = factory.newPullParser();

					// il parser legge l'XML dalla stringa di risposta
					xpp.setInput(new StringReader(responseBody));

					int eventType = xpp.getEventType();

					String text = null;
					// xml stays null until <EsitoTransazione> opens, so leaf elements outside it
					// are never recorded.
					HashMap<String, String> xml = null;

					while (eventType != XmlPullParser.END_DOCUMENT) {

						String name = xpp.getName();

						switch (eventType){
						case XmlPullParser.START_TAG:
							// Clearing text at each start tag stops a previous element's content
							// from being stored under a child that has no text of its own.
							text = null;
							if (name.equals("EsitoTransazione")) {
								xml = new HashMap<String, String>();
							}

							break;

						case XmlPullParser.TEXT:

							text = xpp.getText();
							break;

						case XmlPullParser.END_TAG:
							// The map is returned as soon as the wrapper closes. For
							// <EsitoTransazione><esito>true</esito><IdTrack>9</IdTrack></EsitoTransazione>,
							// the result is {esito=true, IdTrack=9}.
							if (name.equals("EsitoTransazione")) {
								return xml;
							} else if (xml != null && name != null && text != null) {
								// A repeated child tag overwrites the earlier entry, so only its
								// last value is kept.
								xml.put(name, text);
							}

							break;
						}

						eventType = xpp.next();

					}
				} catch (Throwable t) {
					// Parse failures, including a null body, are only logged; the method then
					// returns null.
					t.printStackTrace();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}

			// Reached when the reply has no closed <EsitoTransazione> or an exception was caught.
			return null;
		}

		@Override
		protected void onPostExecute(final HashMap<String, String> result) {

			// Already on the UI thread, so the dismissal runs inline; any exception here is
			// ignored.
			try {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (pDialog != null && pDialog.isShowing())
							pDialog.dismiss();
					}
				});

			} catch (Exception e) {
			}

			// The comparison is exact and case-sensitive: "True" or "1" counts as failure. A null
			// map or a missing "esito" entry also leads here.
			if (result == null || result.get("esito") == null || !result.get("esito").equals("true")) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (mFragmentCallback != null) {

							// The server's error description is passed through only when the map
							// exists and holds it; otherwise the message is empty.
							if (result != null && result.get("DescrizioneErrore") != null) {
								mFragmentCallback.onAPISetAcquistoPostiError(result.get("DescrizioneErrore"));
							} else {
								mFragmentCallback.onAPISetAcquistoPostiError("");
							}
						}
					}
				});

			} else {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					// On success the caller gets the full map, so further fields of the reply,
					// such as tracking values, can be read from it.
					public void run() {
						if (mFragmentCallback != null)
							mFragmentCallback.onAPISetAcquistoPostiOk(result);
					}
				});
			}
		}
	}

	//----------------------------------------------

	// callback

	public interface APISetAcquistoPostiCallback {
		// APISetAcquistoPosti ok
		void onAPISetAcquistoPostiOk(HashMap<String, String> result);

		// APISetAcquistoPosti error
		void onAPISetAcquistoPostiError(String error);
	}
}
