/*
 * Checks the screens around the editor: the launch screen's permission requests, analytics hit, ad
 * view and the screens it starts; the about screen; the advertisement's touch areas and
 * self-closing timer; and the app's FileProvider authority.
 */
package hu.zaldetra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Clears FileProvider's cached roots so this test's storage folder is used.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.clearProviderCache();
    }

    /**
     * Drains the shadow's queue of started activities until one targets cls, so intents before it
     * are consumed and a later call sees only newer ones; gives null when none matches.
     */
    private static Intent started(ShadowActivity s, Class<?> cls) {
        for (Intent i; (i = s.getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    @Test
    public void launchAsksPermissionsAndStartsScreens() {
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowActivity s = shadowOf(a);
        // The analytics stub logs each hit under the tag Tracker with its screen name, which the
        // launch screen sets to Launch.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("screen=Launch")));
        assertArrayEquals(a.RUNTIME_PERMISSIONS, s.getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // Without the permissions granted, the gallery button makes a new permission request
        // instead of opening the editor.
        Object first = s.getLastRequestedPermission();
        a.findViewById(R.id.launchGallery).performClick();
        assertNotSame(first, s.getLastRequestedPermission());
        assertNull(started(s, EditorActivity.class));

        shadowOf(a.getApplication()).grantPermissions(a.RUNTIME_PERMISSIONS);
        a.findViewById(R.id.launchGallery).performClick();
        // The gallery and photo buttons open the editor with CMD 1340 and 1341, the codes the
        // editor treats as gallery chooser and camera.
        assertEquals(1340, started(s, EditorActivity.class).getIntExtra("CMD", 0));
        a.findViewById(R.id.launchPhoto).performClick();
        assertEquals(1341, started(s, EditorActivity.class).getIntExtra("CMD", 0));
        a.findViewById(R.id.menuCircle).performClick();
        assertNotNull(started(s, AboutActivity.class));

        // A denial with no rationale to show sends the user to the settings; once a rationale
        // should be shown, the dialog asks for the grant again.
        String[] denied = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] result = {PackageManager.PERMISSION_DENIED};
        a.onRequestPermissionsResult(1, denied, result);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("go to the settings"));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(denied[0], true);
        a.onRequestPermissionsResult(1, denied, result);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Please grant"));

        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Boolean.TRUE, LaunchActivity.getIntent(a, true).getExtras().get("consent"));
    }

    @Test
    public void aboutShowsVersionAndGoesBack() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is fixed and the webview starts invisible.
        assertEquals("Version 2.3.1", ((TextView) a.findViewById(R.id.appVer)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.webview).getVisibility());
        a.findViewById(R.id.menuBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void advertiseExitSquareStoreLinkAndTimeout() {
        AdvertiseActivity a = Robolectric.buildActivity(AdvertiseActivity.class).setup().get();
        ImageView image = a.findViewById(R.id.advertiseImageView);
        image.layout(0, 0, 1080, 1200); // the 480x800 picture is drawn 720 wide, 180 in from the left
        // The scale is 720 / 480 = 1.5, so x 100 lies in the margin left of the picture and opens
        // the store link without closing, while x 200 maps to picture pixel about (13, 13) and
        // closes the screen.
        TestSupport.touch(image, MotionEvent.ACTION_DOWN, 100, 20);
        assertFalse(a.isFinishing());
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.bowling"), store.getData());
        TestSupport.touch(image, MotionEvent.ACTION_DOWN, 200, 20);
        assertTrue(a.isFinishing());

        AdvertiseActivity b = Robolectric.buildActivity(AdvertiseActivity.class).setup().get();
        // With no touch the screen closes itself after 15 seconds of looper time but not after 14.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(b.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(b.isFinishing());
    }

    /**
     * A file in the PhotoWarp folder gets a content URI under the app's authority, and reading it
     * through the content resolver gives back the bytes written.
     */
    @Test
    public void fileProviderServesPhotoWarpFiles() throws Exception {
        File f = new File(TestSupport.storage(), "shared.txt");
        Files.write(f.toPath(), "warped".getBytes());
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "hu.zaldetra.android.provider", f);
        assertEquals("content", uri.getScheme());
        assertEquals("hu.zaldetra.android.provider", uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertEquals("warped", new String(in.readAllBytes()));
        }
    }
}
