/*
 * Checks an email and password against the cinema login web service and hands the answer to a
 * callback. checkLogin stores the endpoint in a static field and starts an AsyncTask with the two
 * values as form fields. The task shows a blocking progress dialog, posts the form with a Basic
 * Authorization header and scans the XML reply for an int element. The text of that element goes
 * to the success callback; a failure, or a reply with no such element, gives null and the error
 * callback. The context must be an AppCompatActivity for the result to be delivered.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APICheckLogin {
	
	protected Context context;
	
	private APICheckLoginCallback mFragmentCallback;
	
    /**
     * Static, so every instance shares it; the task reads it when doInBackground runs, not when
     * the task is created.
     */
    private static String url = "";


	public APICheckLogin(Context context, APICheckLoginCallback mFragmentCallback) {
		this.context = context;
		this.mFragmentCallback = mFragmentCallback;
	}

	/**
	 * un and pw are sent as the email and pwd form fields of the POST body.
	 */
	public void checkLogin(String un, String pw) {
		this.url = "https://mobile.cinemaservice.example/mobile/WSC_Iphone.asmx/_checkLogin";
		
		List<NameValuePair> kv = new ArrayList<NameValuePair>();
		
		kv.add(new BasicNameValuePair("email", un));
		kv.add(new BasicNameValuePair("pwd", pw));


		if (Constants.DEBUG) {
			Log.d("APICheckLogin", this.url);
		}
			
		XMLParse parse = new XMLParse(kv);
		parse.execute();
	}
		

	/**
	 * This is the callback from the APICheckLogin
	 * */
	public interface APICheckLoginCallback {
		
		/**
		 * Receives the text content of the int element, for example 1 for a reply body of
		 * <int>1</int>.
		 */
		void onAPICheckLoginOk(String s);

		/**
		 * Called with an empty string; the cause of the failure is not passed on.
		 */
		void onAPICheckLoginError(String s);
	}

	private class XMLParse extends AsyncTask<String, String, String> {
		
		/**
		 * Form fields built by checkLogin and posted as the request body.
		 */
		private List<NameValuePair> param;
		private ProgressDialog pDialog;
		
		
		public XMLParse(List<NameValuePair> param) {
			this.param = param;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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
                HttpPost httpPost = new HttpPost(url);

                // Adds a preemptive Basic Authorization header built from fixed credentials
                // encoded as UTF-8. The false argument marks it as a server header rather than a
                // proxy one.
                httpPost.addHeader(BasicScheme.authenticate(
                        new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"),
                        "UTF-8", false));

                HttpParams httpParams = new BasicHttpParams();
                // 30 000 ms for both connecting and reading.
                int some_reasonable_timeout = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParams, some_reasonable_timeout);
                HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);

                HttpClient httpClient = new DefaultHttpClient(httpParams);

                // execute() with no arguments passes an empty, non-null array, so this branch runs
                // and the form is attached.
                if (args != null) {
                    httpPost.setEntity(new UrlEncodedFormEntity(param));
                }

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity entity = httpResponse.getEntity();

                String xml = EntityUtils.toString(entity);

                try {
                    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser pullParser = pullParserFactory.newPullParser();

                    pullParser.setInput(new StringReader (xml));

                    int eventType = pullParser.getEventType();
                    // Holds the most recent text event, not a tag name; every TEXT event,
                    // including whitespace between elements, overwrites it.
                    String thisTag = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagName = pullParser.getName();

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                break;
                            case XmlPullParser.TEXT:
                                thisTag = pullParser.getText();
                                break;
                            // The first closing int tag ends the parse and returns the text seen
                            // just before it, so <int>0</int> gives 0. If the document ends
                            // without one, the loop exits and null is returned.
                            case XmlPullParser.END_TAG:
                                if (tagName.equals("int")) {
                                    return thisTag;
                                }
                                break;
                        }
                        eventType = pullParser.next();
                    }
                } catch (Throwable t) {
                    // A parser failure is printed and falls through to the null return, which
                    // leads to the error callback.
                    t.printStackTrace();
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

			// Both blocks run at once on the UI thread in this order, so the dialog is dismissed
			// before the callback is invoked.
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
							mFragmentCallback.onAPICheckLoginError("");
						}
					}
				});
				
				return;
			}
			
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					if (mFragmentCallback != null) {
						mFragmentCallback.onAPICheckLoginOk(result);
					}
				}
			});
		}
	}
	
}
