package stub.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad network, which is not here: an interstitial "plays" at once and its close
 * is reported on the main thread.
 */
public class AdNetwork {

    public static void showInterstitial(Context context, String scene, Runnable onClose) {
        Log.i("AdNetwork", "interstitial " + scene);
        new Handler(Looper.getMainLooper()).post(onClose);
    }
}
