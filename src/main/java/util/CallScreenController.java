/*
 * Ties a screen to its banner ad and its dial action. setUp finds the banner by id and requests an
 * ad, and start runs the given callback. setUp must come before pause, resume or destroy, because
 * the banner field stays null until then.
 */
package util;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Joins the screen to its banner ad and dials through the callback it is given. The lifecycle
 * calls are passed on to the banner.
 */
public final class CallScreenController {
    private final Activity activity;
    private final Runnable placeCall;
    private AdView adView;

    public CallScreenController(@NonNull Activity activity, @NonNull Runnable placeCall) {
        this.activity = activity;
        this.placeCall = placeCall;
    }

    public void setUp(int adViewId) {
        // findViewById gives null when the id is not in the inflated layout, and the loadAd call
        // on the next line then throws.
        adView = activity.findViewById(adViewId);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void start() {
        // Runs on the calling thread. Nothing here checks the number or the permissions; the
        // callback must do that.
        placeCall.run();
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        adView.destroy();
    }
}
