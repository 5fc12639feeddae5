/*
 * Shows a help page bundled in the app's assets inside a WebView, choosing the asset folder from
 * the device locale's language code and falling back to English. For Chinese, the country code
 * also decides the folder. Links clicked in the page open in the same WebView, and the back view
 * closes the screen.
 */
package com.realsil.android.keepband.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.realsil.android.keepband.R;

import java.util.Locale;

public class HelpAcvitity extends BaseFragmentActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        //指定语言
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        Log.e("feibing", "language:" + language);
        String url = "file:///android_asset/help/";
        switch (language){
            case "de":
                url += "de-rDE/list.html";
                break;
            case "es":
                url += "es/list.html";
                break;
            case "fr":
                url += "fr-rFR/list.html";
                break;
            case "it":
                url += "it-rCH/list.html";
                break;
            case "ja":
                url += "ja-rJP/list.html";
                break;
            case "ko":
                url += "ko-rKR/list.html";
                break;
            case "pt":
                url += "pt-rPT/list.html";
                break;
            case "ru":
                url += "ru/list.html";
                break;
            case "th":
                url += "th/list.html";
                break;
            case "vi":
                url += "vi-rVN/list.html";
                break;
            case "ar":
                url += "ar/list.html";
                break;
            case "zh":
                if ("TW".equals(locale.getCountry()))
                    url += "zh-rTW/list.html";
                else
                    url += "zh-rCN/list.html";
                break;
            default:
                url += "en/list.html";
                break;

        }
        webView = (WebView) findViewById(R.id.web_view);

        // JavaScript is switched on before the first load, so scripts in the help pages run from
        // the start.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        //原页面跳转
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url!="") {
                    view.loadUrl(url);
                    System.out.println("url:" + url);
                }
                // Returning true tells the WebView the navigation was handled here. The target is
                // loaded through view.loadUrl in this same WebView rather than handed to another
                // app.
                return true;
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpAcvitity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
