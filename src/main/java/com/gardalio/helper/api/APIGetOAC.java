/*
 * Downloads an RSS feed and turns each item into a string map for a callback. getFullData logs the
 * address and starts an XMLParse task. The task shows a blocking progress dialog and reads the
 * feed with RssReader off the main thread. It then dismisses the dialog and calls onAPIGetOACOk
 * with the items or onAPIGetOACError.
 */
package com.gardalio.helper.api;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;

import it.gardalio.moderno.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.xml.sax.SAXException;

public class APIGetOAC {
	
	protected Context context;
	private APIGetOACCallback mFragmentCallback;
	/**
	 * Static and shared by all instances; here it is used only for the debug log.
	 */
	private static String url = "";
	
	public APIGetOAC(Context context, APIGetOACCallback callback) {
		this.context = context;
		this.mFragmentCallback = callback;
	}
	
	public interface APIGetOACCallback {
        void onAPIGetOACOk(ArrayList<HashMap<String, String>> map);
        void onAPIGetOACError(String error_message);
    }
	
	public void getFullData() {
		url = "http://www.oggialcinema.net/feed/";
		
		if (Constants.DEBUG)
			Log.d("APIGetOAC", url);
		
		// No argument is passed, because doInBackground builds the feed address itself.
		new XMLParse().execute();
	}
	
	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pDialog != null && pDialog.isShowing()) {
            } else {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... arg0) {
			URL feedUrl = null;
			try {
				feedUrl = new URL("http://www.oggialcinema.net/feed/");
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			if (feedUrl != null) {
				RssFeed feed = null;
				try {
					feed = RssReader.read(feedUrl);
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (feed != null) {
					ArrayList<RssItem> rssItems = feed.getRssItems();
					if (rssItems != null) {
						ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
						// Formats pubDate as the day and the full month name in the default
						// locale, for example 5 March under an English locale; the year and the
						// time are dropped.
						SimpleDateFormat sdf = new SimpleDateFormat("d MMMM");
						
						for (int i = 0; i < rssItems.size(); i++) {
							RssItem rssItem = rssItems.get(i);
							
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("title", rssItem.getTitle());
							map.put("link", rssItem.getLink());
							map.put("pubDate", sdf.format(rssItem.getPubDate()));
							map.put("description", rssItem.getDescription());
							map.put("content", rssItem.getContent());
							map.put("author", rssItem.getAuthor());
							
							// The enclosure url and type are added only when present, so callers
							// must expect these keys to be missing.
							if (rssItem.getEnclosure() != null) {
								if (rssItem.getEnclosure().get("url") != null) {
									map.put("enclosure_url", rssItem.getEnclosure().get("url"));
								}
								if (rssItem.getEnclosure().get("type") != null) {
									map.put("enclosure_type", rssItem.getEnclosure().get("type"));
								}
							}
							
							Log.d("OAC", map.toString());
							
							ret.add(map);
						}
						
						return ret;
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> map) {
			// This runs on the UI thread, so the dialog is dismissed directly.
			if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
             	}
			
			// An empty item list is reported as an error, the same as a failed download.
			if (map == null || map.size() == 0) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					  public void run() {
						  if (mFragmentCallback != null) {
							  mFragmentCallback.onAPIGetOACError("");
						  }
					  }
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					  public void run() {
						  if (mFragmentCallback != null) {
						      mFragmentCallback.onAPIGetOACOk(map);
						  }
					  }
				});
			}
		}
	}
}
