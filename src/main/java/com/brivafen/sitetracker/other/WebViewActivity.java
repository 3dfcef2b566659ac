package com.brivafen.sitetracker.other;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;

/**
 * Shows the page of the "url" extra under the "title" extra (the terms of the sign-up screen).
 */
public class WebViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        TextView tv_title = findViewById(R.id.tv_title);
        // A missing title extra leaves the title empty.
        tv_title.setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webView);
        // Nothing is kept in saved state, so the page loads again each time the screen is created.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
