package hu.zaldetra.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application class: holds the one analytics Tracker that every screen reports to.
 */
public class PhotoWarp2Application extends Application {

    private Tracker tracker;

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
