package com.gardalio.webtic2;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a trailer full screen: extra "url" is a video file's URL, or a YouTube video id when the
 * extra "type" is "youtube". It closes when the video ends or on Back.
 */
public class TrailerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // A missing type counts as a video file.
        if ("youtube".equals(getIntent().getStringExtra("type"))) {
            WebView webView = new WebView(this);
            // The embedded player needs JavaScript.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl("https://www.youtube.com/embed/" + url + "?autoplay=1");
            setContentView(webView);
        } else {
            VideoView videoView = new VideoView(this);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(Uri.parse(url));
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only the file player closes by itself; the YouTube page stays until Back.
                    finish();
                }
            });
            setContentView(videoView);
            videoView.start();
        }
    }
}
