/*
 * Loads the signed-in user's registration data from a web service as one map of field names to
 * values. getFullData reads the stored username and password from the application's state manager,
 * packs them as email and pwd form fields and starts an XMLParse task with them. The task shows a
 * blocking progress dialog, POSTs the form with basic authentication and collects the children of
 * the UserData element. onPostExecute dismisses the dialog and calls onAPIGetDatiIscrizioneOk with
 * the map, or onAPIGetDatiIscrizioneError with an empty message when nothing was read.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import it.gardalio.moderno.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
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

public class APIGetDatiIscrizione {
	
	/**
	 * Static and shared by every instance; the task reads the value stored last.
	 */
	private static String url = "";
	protected Context context;
	private APIGetDatiIscrizioneCallback mFragmentCallback;
	
	//OBSERVER PATTERN
	public interface APIGetDatiIscrizioneCallback {
		/**
		 * The map has one entry per child element of UserData, keyed by tag name.
		 */
		void onAPIGetDatiIscrizioneOk(HashMap<String, String> data);
		void onAPIGetDatiIscrizioneError(String message);
	}

	public APIGetDatiIscrizione(Context ctx, APIGetDatiIscrizioneCallback callback) {
		this.context = ctx;
		mFragmentCallback = callback;
	}

	public void getFullData() {
		MyStateManager myState = ((DataManager)context.getApplicationContext()).getStateManager();
		
		url = "https://mobile.tickets.example/mobile/WSC_Iphone.asmx/_getDatiIscrizione";
		
		// The values are read once, at call time, and go into the form list for this task only.
		final String email = myState.getUsername();
		final String pwd = myState.getPassword();
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("pwd", pwd));

		if (Constants.DEBUG)
			Log.d("APIGetDatiIscrizione", url);
		// The form fields reach the task through its constructor, while the address reaches it
		// through the static url.
		new XMLParse(params).execute();
	}

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
	    private ProgressDialog pDialog;
	    
	    private List<NameValuePair> param;
	    
	    public XMLParse(List<NameValuePair> params) {
			super();
			// Kept for doInBackground, which builds the request body from it.
			this.param = params;
		}

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // A fresh task is built per call, so a new non-cancelable dialog is always shown here
	        // and stays up until onPostExecute.
	        if (pDialog == null || !pDialog.isShowing()) {
	        	pDialog = new ProgressDialog(context);
		        pDialog.setMessage(context.getString(R.string.Loading));
		        pDialog.setIndeterminate(true);
		        pDialog.setCancelable(false);
		        pDialog.show();
	        }
	    }
	    
		@Override
		protected HashMap<String, String> doInBackground(String... arg0) {
			try
			{
			    HttpParams httpParams = new BasicHttpParams();
			    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			    HttpConnectionParams.setSoTimeout(httpParams, 30000);
			    DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
			    HttpPost httppost = new HttpPost(url);
				
				Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"), "UTF-8", false);
				httppost.addHeader(auth);
				// execute() is called with no arguments, so arg0 is an empty array rather than
				// null and the form body is always attached. The entity constructor can throw
				// UnsupportedEncodingException, which is caught below.
				if (arg0 != null) {
					httppost.setEntity(new UrlEncodedFormEntity(param));
				}
				
				HttpResponse response = httpclient.execute(httppost);
				String xml = EntityUtils.toString(response.getEntity());
				// The response body is already held as a string, so the client's connections are
				// released before parsing starts.
				httpclient.getConnectionManager().shutdown();
				
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xml));
					 
					int eventType = xpp.getEventType();
					String currentTag = null;
					
					HashMap<String, String> itemData = null;

					// The text is cleared at each opening tag and stored under the closing tag's
					// name, so <UserData><field>x</field></UserData> yields {field=x}.
					while (eventType != XmlPullParser.END_DOCUMENT) {
			            String name = xpp.getName();
			    
			            if(eventType == XmlPullParser.START_TAG){
							currentTag = "";
							if (name.equals("UserData")) {
			            		itemData = new HashMap<String, String>();
			            	}
			            } else if (eventType == XmlPullParser.END_TAG) {
			            	if (name.equals("UserData")) {
			            		// Returns at the first closing UserData tag, so later UserData
			            		// elements are ignored. If none closes, execution falls through to
			            		// return null.
			            		return itemData;
			            	} else if (itemData != null && name != null && currentTag != null) {
		            			itemData.put(name, currentTag);
			            	}
			            } else if (eventType == XmlPullParser.TEXT) {
			            	currentTag = xpp.getText();
			            }

			            eventType = xpp.next();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 
			return null;
		}

		@Override
		protected void onPostExecute(final HashMap<String, String> data) {
			try {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					}
				});
			}catch (Exception ei) {}
			
			// A UserData element with no children gives an empty map, which is reported as an
			// error just like a failed request.
			if(data==null || data.size()==0) {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIGetDatiIscrizioneError("");
						}
					}
				});
				return;
			}
			
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mFragmentCallback != null) {
						mFragmentCallback.onAPIGetDatiIscrizioneOk(data);
					}
				}
			});
		}
	}
}
