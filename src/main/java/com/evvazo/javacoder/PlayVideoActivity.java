package com.evvazo.javacoder;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

//播放视频：在WebView中打开视频的播放页
public class PlayVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient());//播放器需要
        setContentView(wv);

        wv.loadUrl(getString(R.string.play_url) + getIntent().getStringExtra("vid"));
    }
}
