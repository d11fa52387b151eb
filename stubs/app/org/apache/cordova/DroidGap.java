/*
 * Stand-in for Apache Cordova's DroidGap, which is not served by any registry here: an Activity
 * that shows the page given to loadUrl in a WebView. Integer properties are kept in the intent's
 * extras; the load timeout is not enforced.
 */
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

public class DroidGap extends Activity {

    private WebView webView;

    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    public void loadUrl(String url, int time) {
        if (webView == null) {
            webView = new WebView(this);
            setContentView(webView);
        }
        webView.loadUrl(url);
    }
}
