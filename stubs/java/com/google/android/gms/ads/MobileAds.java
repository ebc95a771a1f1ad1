// Stand-in for the ad SDK's entry point (an ad service): no network; it reports at once that it
// has started.
package com.google.android.gms.ads;

import android.content.Context;

import m0.b;

public final class MobileAds {
    public interface InitializationListener {
        void onInitialized(b status);
    }

    private MobileAds() {}

    public static void a(Context context, InitializationListener listener) {
        // Calls back immediately; the SDK first initialises.
        listener.onInitialized(new b());
    }
}
