/*
 * Shows one web page: the URL comes from the Intent's data and the toolbar title from its "title"
 * extra, with an up arrow to leave.
 */
package com.valvaro.wink.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.valvaro.wink.R;

public class WebViewActivity extends BaseActivity{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initWebView();
    }

    private void initWebView(){
        String title	= getIntent().getStringExtra("title");
        // The URL is read with getDataString, so callers must set it as Intent data, not as an
        // extra.
        String startUrl = getIntent().getDataString();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        WebView mWebView	= (WebView) findViewById(R.id.webview);
        mWebView.loadUrl(startUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item finishes the screen, not only home.
        finish();
        return super.onOptionsItemSelected(item);
    }

}
