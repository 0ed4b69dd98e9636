/*
 * Submits a registration form as a POST and returns the value of the <int> element in the XML
 * reply. didRegistrazione stores the endpoint in the static url field and hands the name/value
 * pairs to a new XMLParse task. The task shows a progress dialog and sends the pairs URL-encoded,
 * with a Basic authentication header and 30-second timeouts. It then pull-parses the response text
 * until the first closing </int> tag. The captured text goes to onAPIRegistrazioneOk; a missing
 * <int> element or any failure goes to onAPIRegistrazioneError with an empty string.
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
//	APIRegistrazione
// ----------------------------------------------
public class APIRegistrazione {

	// protected
	protected Context context;

	// private
	private static String url = "";
	/**
	 * May be null; results are then discarded after the dialog closes.
	 */
	private APIRegistrazioneCallback mFragmentCallback;

	/**
	 * The context must be an AppCompatActivity; onPostExecute casts it to post the callbacks.
	 */
	public APIRegistrazione(Context c, APIRegistrazioneCallback callback) {
		context = c;
		mFragmentCallback = callback;
	}

	//----------------------------------------------

	// public : UTILS

	public void didRegistrazione(List<NameValuePair> params) {

		// url
		url = "https://tickets.example/mobile/WSC_Iphone.asmx/_setIscrizione";
		// stampa
		if (Constants.DEBUG)
			Log.d("APIRegistrazione", url);

		// The form pairs travel through the task's constructor, since execute is called with no
		// arguments. A fresh task is needed each time because an AsyncTask runs only once.
		XMLParse getParse = new XMLParse(params);

		getParse.execute();
	}

	// private <-> AsyncTask

	private class XMLParse extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;
		// mostra il dialog prima dell'esecuzione
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// In a new task pDialog is always null, so a non-cancelable dialog is shown for the
			// whole request.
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
		 * Holds the form pairs for doInBackground; the list is kept by reference, not copied.
		 */
		public XMLParse(List<NameValuePair> params) {
			super();

			param = params;
		}

		@Override
		protected String doInBackground(String... args) {

			try {

				// client
				BasicHttpParams httpParameters = new BasicHttpParams();

				// Connection and read timeouts are both 30,000 ms, that is 30 seconds.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost verifyGet = new HttpPost(url);
				HttpResponse response;
				// The credentials are sent pre-emptively as a Basic Authorization header, encoded
				// as UTF-8, rather than waiting for a server challenge.
				verifyGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"), "UTF-8", false));       

				// execute() with no arguments passes an empty array, not null, so this branch
				// always runs and the form is always attached.
				if (args != null) {

					verifyGet.setEntity(new UrlEncodedFormEntity(param));
				}

				response = httpClient.execute(verifyGet);

				String responseBody = null;

				responseBody = EntityUtils.toString(response.getEntity());
				// The body is already fully read into a string, so the connections can be released
				// before parsing.
				httpClient.getConnectionManager().shutdown();

				XmlPullParserFactory factory;

				try {

					factory = XmlPullParserFactory.newInstance();

					XmlPullParser xpp = factory.newPullParser();

					// il parser legge l'XML dalla stringa di risposta
					xpp.setInput(new StringReader(responseBody));

					// The pull loop walks events until END_DOCUMENT. text keeps the most recent
					// TEXT event, so when </int> closes it holds that element's content.
					int eventType = xpp.getEventType();

					String text = null;

					while (eventType != XmlPullParser.END_DOCUMENT) {

						String name = xpp.getName();

						switch (eventType){
						case XmlPullParser.START_TAG:

							break;

						case XmlPullParser.TEXT:

							text = xpp.getText();
							break;

						case XmlPullParser.END_TAG:

							// int
							if (name.equals("int")) {
								// For a reply such as <int xmlns="...">42</int>, this returns
								// "42". The status code is never checked, so any body containing
								// <int> is treated as a result.
								return text;
							}

							break;
						}

						eventType = xpp.next();

					}
				} catch (Throwable t) {
					// A parse failure or a null body is logged here and falls through to the final
					// null.
					t.printStackTrace();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String result) {

			// Already on the UI thread, so the dismissal runs at once; any exception here is
			// swallowed.
			try {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (pDialog != null && pDialog.isShowing())
							pDialog.dismiss();
					}
				});

			} catch (Exception e) {
			}

			// A null result, whether from no <int> element, a parse error or an I/O error, always
			// reaches the error callback with an empty message.
			if (result == null) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (mFragmentCallback != null)
							mFragmentCallback.onAPIRegistrazioneError("");
					}
				});

			} else {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {

					public void run() {
						if (mFragmentCallback != null)
							mFragmentCallback.onAPIRegistrazioneOk(result);
					}
				});
			}
		}
	}

	//----------------------------------------------

	// callback

	public interface APIRegistrazioneCallback {
		// APIRegistrazione ok
		void onAPIRegistrazioneOk(String result);

		// APIRegistrazione error
		void onAPIRegistrazioneError(String error);
	}
}
