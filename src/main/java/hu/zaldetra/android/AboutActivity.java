/*
 * Shows the About screen. onCreate takes the application's analytics tracker and writes a fixed
 * version string into the appVer label. onResume, which also runs on every return to the
 * foreground, then uses that tracker to report an "About" screen view and hides the web view.
 */
package hu.zaldetra.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Class to show About screen
 *
 */

public class AboutActivity extends Activity {

    Tracker tracker;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        tracker = ((PhotoWarp2Application) getApplication()).getDefaultTracker();


        setContentView(R.layout.about);

        TextView view = findViewById(R.id.appVer);
        view.setText("Version 2.3.1");

    }

    public void onClick(View v) {
        // Only a tap on the view with id menuBack closes the screen; any other id is ignored.
        if (v.getId() == R.id.menuBack) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("About");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        WebView webView = findViewById(R.id.webview);
        webView.setVisibility(View.INVISIBLE);

    }
}
