/*
 * Shows the privacy policy in a WebView, loading the address from the system property
 * keepband.privacy.url, or the built-in default when that property is unset.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.realsil.android.keepband.R;

public class PrivicyRightActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privicy);
        WebView webView = (WebView)findViewById(R.id.web_view);
        webView.loadUrl(System.getProperty("keepband.privacy.url", "http://docs.example/file/test/2019/01/21/powerBand.html"));
    }
}
