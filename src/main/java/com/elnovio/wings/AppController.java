/*
 * Application subclass that, after MyApplication's setup, keeps itself in a static field and
 * applies the Roboto-Light typeface through TypefaceLoader.
 */
package com.elnovio.wings;

import com.elnovio.wings.customview.font.TypefaceLoader;

public class AppController extends MyApplication {

    private static final String TAG = "AppController";
    private static AppController instance;

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
        TypefaceLoader.assignTypeface(getApplicationContext(), "Roboto-Light.ttf");
    }
}
