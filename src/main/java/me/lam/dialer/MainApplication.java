/*
 * Runs when the app process starts and calls MobileAds.a inside a try, so any Throwable it raises
 * is printed and does not stop startup.
 */
package me.lam.dialer;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import m0.b;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            MobileAds.a(this, MainApplication::onAdsInitialized);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void onAdsInitialized(b initializationStatus) {
        // do nothing
    }
}
