// Stand-in for the Appodeal ad SDK, which no public registry serves. It shows no real ads:
// showing a banner type tells the registered BannerCallbacks that a (blank) banner loaded;
// other ad types show nothing.
package com.appodeal.ads;

import android.app.Activity;

import com.appodeal.ads.utils.Log;

public class Appodeal {
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int BANNER_TOP = 16;
    private static final int BANNER_TYPES = BANNER | BANNER_BOTTOM | BANNER_TOP;

    private static BannerCallbacks bannerCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes) {
        android.util.Log.d("Appodeal", "initialize (stand-in, no ads) for types " + adTypes);
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void setLogLevel(Log.LogLevel level) {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setBannerViewId(int viewId) {
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    public static void cache(Activity activity, int adTypes) {
    }

    public static void onResume(Activity activity, int adTypes) {
    }

    public static boolean show(Activity activity, int adType, String placement) {
        if ((adType & BANNER_TYPES) == 0 || bannerCallbacks == null) {
            return false;
        }
        bannerCallbacks.onBannerLoaded(50, false);
        return true;
    }
}
