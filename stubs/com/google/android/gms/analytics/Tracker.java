// Stand-in for the Google Analytics tracker: send() logs the hit with android.util.Log under
// the tag "Tracker"; nothing leaves the machine.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) params.put("screen", screenName);
        android.util.Log.i("Tracker", trackingId + " " + params);
    }
}
