package hu.zaldetra.android;

import static hu.zaldetra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class EditorSourcesTest {

    /**
     * Runs before every test so that FileProvider.getUriForFile resolves against this test's
     * storage folder, not against roots cached while an earlier test ran.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.clearProviderCache();
    }

    /**
     * setup() takes the activity through create, start and resume, so a chooser or camera request
     * it starts on launch is already queued on its shadow.
     */
    private static ActivityController<EditorActivity> start(Intent intent) {
        return Robolectric.buildActivity(EditorActivity.class, intent).setup();
    }

    /**
     * Gives 0 while m_liquifyC is null, so callers can poll it before any picture has loaded.
     */
    private static int width(EditorActivity a) {
        return a.m_liquifyC == null ? 0 : a.m_liquifyC.GetBitmap().getWidth();
    }

    /**
     * Resetting the toasts afterwards means a later call only passes on a toast shown after this
     * one.
     */
    private static void assertLoaded(EditorActivity a, int w) {
        assertEquals(w, width(a));
        assertEquals(a.getString(R.string.FileLoaded), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * CMD 1340 opens a chooser around ACTION_GET_CONTENT for images. A 2000x1000 file loads scaled
     * to 1280x640, keeping its 2:1 ratio, while a 50-wide picture from a content URI keeps its own
     * size.
     */
    @Test
    public void galleryPicturesLoadFromFileAndProviderUris() throws Exception {
        EditorActivity a = start(new Intent().putExtra("CMD", 1340)).get();
        ShadowActivity s = shadowOf(a);
        Intent chooser = s.getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        s.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(save(picture(2000, 1000, 9, 9, 4), "big.png"))));
        assertLoaded(a, 1280);
        assertEquals(640, a.m_liquifyC.GetBitmap().getHeight());
        Uri content = FileProvider.getUriForFile(a, "hu.zaldetra.android.provider", save(picture(50, 40, 9, 9, 4), "small.png"));
        s.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        assertLoaded(a, 50);

        // Cancelling a second pick leaves the editor open because a picture is already loaded.
        a.findViewById(R.id.buttonMenuCameraGallery).performClick();
        Intent again = s.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) again.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        s.receiveResult(again, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
    }

    /**
     * CMD 1341 sends ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT set to a provider URI for image.jpg in
     * the storage folder; the result carries no data, so the editor reads that file.
     */
    @Test
    public void cameraPictureLoadsFromTheTempFileAndIsSaved() throws Exception {
        EditorActivity a = start(new Intent().putExtra("CMD", 1341)).get();
        ShadowActivity s = shadowOf(a);
        Intent camera = s.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File temp = new File(storage(), "image.jpg");
        assertEquals(FileProvider.getUriForFile(a, "hu.zaldetra.android.provider", temp), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The file is written before the result arrives, as the camera app would write it.
        save(picture(64, 48, 9, 9, 4), "image.jpg");
        s.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(64, width(a));
        // Since && binds tighter than ||, this counts image.jpg plus every PhotoWarp_*.jpg, so 2
        // means the editor saved exactly one copy of the captured picture.
        assertEquals(2, storage().list((d, n) -> n.startsWith("PhotoWarp_") && n.endsWith(".jpg") || n.equals("image.jpg")).length);

        a.findViewById(R.id.buttonMenuCameraCamera).performClick();
        Intent again = s.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, again.getAction());
        s.receiveResult(again, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing()); // the picture stays; with none, the editor closes
        EditorActivity b = start(new Intent().putExtra("CMD", 1341)).get();
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(b.isFinishing());
    }

    @Test
    public void sampleUrlsLoadThroughCreateAndNewIntent() throws Exception {
        // Port 0 lets the system pick a free port; each path /30 to /60 serves a PNG as wide as
        // its name, so the loaded width shows which URL was used.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int w = 30; w <= 60; w += 10) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture(w, 20, 5, 5, 3).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.createContext("/" + w, x -> {
                x.sendResponseHeaders(200, png.size());
                x.getResponseBody().write(png.toByteArray());
                x.close();
            });
        }
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            ActivityController<EditorActivity> c = start(new Intent().putExtra("CMD", 1336).putExtra("URL", root + 30));
            // A URL load has not finished when setup returns, so the width is polled while the
            // main looper is idled.
            waitFor(() -> width(c.get()) == 30);
            // The same request sent to the running activity goes through onNewIntent.
            c.newIntent(new Intent().putExtra("CMD", 1336).putExtra("URL", root + 40));
            waitFor(() -> width(c.get()) == 40);
            // The URL is encoded because its colons and slashes would otherwise break the link's
            // query string.
            Uri link = Uri.parse("photowarp://open?CMD=1336&URL=" + Uri.encode(root + 50));
            c.newIntent(new Intent(Intent.ACTION_VIEW, link));
            waitFor(() -> width(c.get()) == 50);
            EditorActivity b = start(new Intent(Intent.ACTION_VIEW, Uri.parse("photowarp://open?CMD=1336&URL=" + Uri.encode(root + 60)))).get();
            waitFor(() -> width(b) == 60);
        } finally {
            // Stopping with delay 0 frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    /**
     * Paths passed as fromFaceOff or fromPlacarder load during setup, so widths are checked
     * without waiting.
     */
    @Test
    public void sisterAppPicturesOpenInTheEditor() throws Exception {
        File faceOff = save(picture(30, 20, 5, 5, 3), "faceoff.png"), placarder = save(picture(40, 20, 5, 5, 3), "placarder.png");
        assertEquals(30, width(start(new Intent().putExtra("fromFaceOff", faceOff.getPath())).get()));
        assertEquals(40, width(start(new Intent().putExtra("fromPlacarder", placarder.getPath())).get()));
    }

    @Test
    public void fileResultsLoadAndSaveTheNamedFile() throws Exception {
        EditorActivity a = editor(picture(30, 20, 5, 5, 3)).get();
        Intent chosen = new Intent().putExtra("fileName", save(picture(44, 22, 5, 5, 3), "chosen.png").getPath());
        // onActivityResult is called directly; the fileName extra names the picture to open or the
        // file to write.
        a.onActivityResult(EditorActivity.CHOOSE_FILE_REQUEST, Activity.RESULT_OK, chosen);
        assertLoaded(a, 44);
        File out = new File(storage(), "out.jpg");
        a.onActivityResult(EditorActivity.SAVE_FILE_REQUEST, Activity.RESULT_OK, new Intent().putExtra("fileName", out.getPath()));
        // Width 44 shows the save wrote the picture loaded last, not the one the editor started
        // with.
        assertEquals(44, BitmapFactory.decodeFile(out.getPath()).getWidth());
        assertEquals(a.getString(R.string.FileSaved), ShadowToast.getTextOfLatestToast());
        // A save result without a fileName extra shows FileNotSaved.
        a.onActivityResult(EditorActivity.SAVE_FILE_REQUEST, Activity.RESULT_OK, new Intent().putExtra("other", 1));
        assertEquals(a.getString(R.string.FileNotSaved), ShadowToast.getTextOfLatestToast());
    }
}
