/*
 * Entry screen that checks runtime permissions, sets up banner ads and analytics, and opens the
 * editor or About screen from button taps. onCreate requests any missing permissions without
 * waiting for the answer, then configures and initializes Appodeal with this activity as the
 * banner listener, and reports a "Launch" screen view. onResume asks Utility to load the bottom
 * banner each time the screen comes back. The gallery and photo buttons check permissions again
 * and only request them when any is missing. onRequestPermissionsResult turns the denials into a
 * dialog whose advice depends on whether any denial was permanent.
 */
package hu.zaldetra.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.BannerView;
import com.appodeal.ads.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Main launch activity of the application
 *
 */
public class LaunchActivity extends Activity implements BannerCallbacks {

    /**
     * Assigned from the application's default tracker in onCreate, then used there to send the
     * screen view.
     */
    Tracker tracker;

    // name of the intent extra set by getIntent
    private static final String CONSENT = "consent";


    /**
     * Checked one by one by isAllPermissionsGranted and requested together under request code 1,
     * the code onRequestPermissionsResult handles.
     */
    String[] RUNTIME_PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE
    };


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        PhotoWarp2Application application = (PhotoWarp2Application) getApplication();


        setContentView(R.layout.launch);
        // The request does not block: setup below continues and the answer arrives later in
        // onRequestPermissionsResult.
        if (!isAllPermissionsGranted()) {
            requestPermissions();
        }


        // load the ads
        Appodeal.disableLocationPermissionCheck();
        Appodeal.setLogLevel(Log.LogLevel.debug);
        Appodeal.setAutoCache(3, false);
        // Ads go into the adView view, the same view onBannerLoaded makes visible.
        Appodeal.setBannerViewId(R.id.adView);
        Appodeal.initialize(this, "YOUR_APPODEAL_APP_KEY", 7);
        Appodeal.setBannerCallbacks(LaunchActivity.this);
        Utility.checkOnline(this);

        //  -- Google Analytics
        tracker = application.getDefaultTracker();
        tracker.setScreenName("Launch");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());



    }

    public void onClick(View v) {
        // The intent is built before the switch but only the gallery and photo cases use it, each
        // adding a CMD extra of SELECT_PICTURE or CREATE_PICTURE.
        Intent intent = new Intent(this, EditorActivity.class);
        switch (v.getId()) {
            case R.id.menuCircle:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.launchGallery:
                // With a permission missing, the tap only triggers the request and the editor
                // stays closed, so the user must tap again after granting.
                if(!isAllPermissionsGranted()) {
                    requestPermissions();
                    break;
                }
                intent.putExtra("CMD", EditorActivity.SELECT_PICTURE);
                startActivity(intent);
                break;
            case R.id.launchPhoto:
                if(!isAllPermissionsGranted()) {
                    requestPermissions();
                    break;
                }
                intent.putExtra("CMD", EditorActivity.CREATE_PICTURE);
                startActivity(intent);
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the banner with placement launchscreen_banner is requested
        // again each time the screen returns.
        Utility.loadAppodeal(this, Appodeal.BANNER_BOTTOM, "launchscreen_banner");

    }

    @Override
    public void onBackPressed() {
        // exit app
        finishAffinity();
    }

    /**
     * Builds an intent for this activity with the boolean stored under the CONSENT key.
     */
    public static Intent getIntent(Context context, boolean isConsent) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra(CONSENT, isConsent);
        return intent;
    }

    private boolean isAllPermissionsGranted() {
        // See if we have the required permissions
        for (String permission : RUNTIME_PERMISSIONS) {
            // Returns false at the first permission not granted, so an empty list would count as
            // all granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermissions() {
        // Runtime permission requests exist only from Android M on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below M nothing is requested, so onRequestPermissionsResult is not called there.
            ActivityCompat.requestPermissions(this, RUNTIME_PERMISSIONS, 1);
        }
    }

    // Handling permission REQUEST RESULTS
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Each denial appends a line; both storage permissions share a single line, which
                // the Storage check adds only once.
                String permission_denial_text = "";
                int permissionDenialLevel = 0;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        switch (permissions[i]) {
                            case Manifest.permission.CAMERA:
                                permission_denial_text = permission_denial_text + "\nCamera - to take new photos";
                                break;
                            case Manifest.permission.READ_EXTERNAL_STORAGE:
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                if (!permission_denial_text.contains("Storage"))
                                    permission_denial_text += "\nStorage - to open and save images from the Gallery";
                            default:
                                break;
                        }
                        // A false rationale after a denial means it was permanent and sets level
                        // 1, which later denials never lower; level 2 means every denial can still
                        // be asked again. Example: read denied with a rationale gives 2, then
                        // write denied permanently gives 1.
                        boolean shouldShowRationale = ActivityCompat
                                .shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (!shouldShowRationale) {
                            // Permission completely denied -- warn
                            permissionDenialLevel = 1;
                        } else {
                            // Perm denied initially -- may ask again
                            if (permissionDenialLevel != 1) permissionDenialLevel = 2;
                        }
                    }
                }
                // Add explanatory alert dialog
                if (permissionDenialLevel != 0) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle("Required permission(s) missing");
                    String msg = "Photo Warp needs the following permission(s) granted to function:\n" + permission_denial_text;
                    if (permissionDenialLevel == 1) {
                        // The last refusal permanently denied the permission -- help to set it in the Application settings
                        alertDialog.setMessage(msg + "\n\nPlease go to the settings and turn these on for Photo Warp!");
                    } else {
                        alertDialog.setMessage(msg + "\n\nPlease grant these permission(s) for Photo Warp!");
                    }
                    // The only button just dismisses the dialog; no new request is made.
                    alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                android.util.Log.v("onRequestPermissionsRes", "permissionDenialLevel: " +
                        permissionDenialLevel);
                break;
            default:
                // Other request codes fall back to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBannerLoaded(int height, boolean isPrecache) {
        android.util.Log.i("loadAppodeal", "onBannerLoaded, height: "+height+", isPrecache: "+isPrecache);
        BannerView bannerView = findViewById(R.id.adView);
        // The banner is shown only once an ad has loaded.
        bannerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailedToLoad () {
        // A failed load is only logged; the banner view's visibility is left unchanged.
        android.util.Log.e("FAILED LOAD BANNER", ":(");

    }

    @Override
    public void onBannerShown() {
        android.util.Log.i("BANNER SHONW", ":)");

    }



    /* Unused banner callbacks */

    @Override
    public void onBannerShowFailed () {

    }

    /**
     * Left empty: clicks, expiry and show failures need no handling on this screen.
     */
    @Override
    public void onBannerClicked() {

    }

    @Override
    public void onBannerExpired() {

    }

}
