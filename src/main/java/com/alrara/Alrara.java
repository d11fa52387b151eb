package com.alrara;

import android.content.res.AssetManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.Locale;

import org.apache.cordova.DroidGap;

public class Alrara extends DroidGap {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssetManager am = getResources().getAssets();
        super.setIntegerProperty("loadUrlTimeoutValue", 100000);
        super.setIntegerProperty("splashscreen", R.drawable.img_splash);
        // Use the page for the device language if it exists, otherwise fall back to English
        try {
        	// Opening the asset only checks that it exists; a missing file throws IOException,
        	// which sends us to the English page.
        	am.open("www/index."+Locale.getDefault().getLanguage()+".html").close();
        	// For example, language "fr" loads www/index.fr.html.
        	super.loadUrl("file:///android_asset/www/index."+Locale.getDefault().getLanguage()+".html", 10000);
        } catch (IOException e) {
            super.loadUrl("file:///android_asset/www/index.en.html", 10000);
        }
    }
}
