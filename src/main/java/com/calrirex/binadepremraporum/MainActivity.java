/*
 * Fills the screen with a JavaScript-enabled WebView, builds a BdrPlayCatalog over the activity
 * and that WebView, and only then loads PAGE. The catalog hears of each page start, each resume
 * and the end, where it is closed before the WebView is destroyed.
 */
package com.calrirex.binadepremraporum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the site's page in a WebView with the `BdrPlay` bridge registered before the first load.
 */
public final class MainActivity extends Activity {
    static final String PAGE = "https://reports.example/bdr-app-manager-v1/";

    WebView webView;
    private BdrPlayCatalog catalog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        catalog = new BdrPlayCatalog(this, webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The tests show that a page start drops bridge requests still waiting for an
                // answer.
                catalog.navigated();
            }
        });
        webView.loadUrl(PAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        catalog.resumed();
    }

    @Override
    protected void onDestroy() {
        catalog.close();
        webView.destroy();
        super.onDestroy();
    }
}
