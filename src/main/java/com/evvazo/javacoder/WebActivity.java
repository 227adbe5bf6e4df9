package com.evvazo.javacoder;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

//全屏查看代码(html)或图片(url)
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = new WebView(this);
        setContentView(wv);

        String html = getIntent().getStringExtra("html");
        if (html != null) {
            wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            wv.loadUrl(getIntent().getStringExtra("url"));
        }
    }
}
