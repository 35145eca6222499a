/*
 * Robolectric tests of what EditorActivity writes and sends: the saved JPEG and its media scan,
 * sharing through the app's file provider, the animated GIF and its preview menu, and the back
 * key's question about saving. Most tests start from warped(), one magnify touch on the centre of
 * a small picture. Written files are found in storage() by the PhotoWarp_ prefix and their
 * extension, and dialogs are driven through the main looper.
 */
package hu.zaldetra.android;

import static hu.zaldetra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class EditorOutputTest {

    @Before
    public void setUp() throws Exception {
        clearProviderCache();
    }

    /** The editor with a red mark magnified: 40 px wide, the mark at its centre. */
    private static EditorActivity warped() throws Exception {
        EditorActivity a = editor(picture(40, 40, 20, 20, 4)).get();
        // Selects the effect, then one release at (20, 20) applies it at the mark's centre.
        a.findViewById(R.id.buttonMenuSmudgeArrowWide).performClick();
        release(a, 20, 20);
        return a;
    }

    private static File[] saved(String ext) {
        // listFiles gives no order, so tests index [0] only where a single file is expected.
        return storage().listFiles((d, n) -> n.startsWith("PhotoWarp_") && n.endsWith(ext));
    }

    private static Intent shared(EditorActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser wrapping ACTION_SEND, and the stream must be a content
        // URI of the app's provider authority rather than a file URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hu.zaldetra.android.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        return send;
    }

    private static void back(EditorActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the main looper runs what the key press posted, such as showing a dialog or
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Creates the GIF and waits for its preview. */
    private static void createGif(EditorActivity a) throws Exception {
        a.findViewById(R.id.buttonMenuGifCreate).performClick();
        // GIF creation is done once webView is set.
        waitFor(() -> a.webView != null);
    }

    @Test
    public void saveWritesTheWarpedPictureAndScansIt() throws Exception {
        EditorActivity a = warped();
        a.findViewById(R.id.buttonMenuSaveSave).performClick();
        // Waits for the latest dialog to close, which ends the save.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        File jpeg = saved(".jpg")[0];
        // The first value reds gives for the saved JPEG must exceed 76.8, that is 64 × 1.2.
        assertTrue(reds(BitmapFactory.decodeFile(jpeg.getPath()))[0] > 64 * 1.2f);
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(jpeg).equals(i.getData())));
    }

    @Test
    public void shareSendsTheSavedJpegThroughTheProvider() throws Exception {
        EditorActivity a = warped();
        a.findViewById(R.id.buttonMenuSaveShare).performClick();
        Intent send = shared(a);
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getData().getPath().endsWith(saved(".jpg")[0].getName()));
    }

    @Test
    public void gifFramesFollowLoopAndSpeed() throws Exception {
        EditorActivity a = warped();
        Bitmap full = a.m_liquifyC.GetBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // Each pair is frame count and the delay in hundredths of a second: the first pass uses
        // the default settings, the second comes after boomerang and speed 3 are pressed at the
        // end of the first.
        int[][] expected = {{8, 8}, {21, 12}}; // frames and delay (1/100 s): loop at speed 0, boomerang at speed 4
        for (int[] gif : expected) {
            createGif(a);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertSame(a.webView, a.container.getChildAt(0));
            assertEquals(View.VISIBLE, a.findViewById(R.id.menu6).getVisibility());
            // Making the GIF renders other frames into the editor bitmap, yet afterwards it must
            // again match the full warp.
            assertTrue(a.m_liquifyC.GetBitmap().sameAs(full));
            File file = new File(storage(), "temp.gif");
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(file));
            assertEquals(gif[0], reader.getNumImages(true));
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Scans for the GIF graphic control extension (0x21 0xF9); its delay is a
            // little-endian 16-bit value starting 4 bytes in, and its low byte alone is compared,
            // which holds for these small delays.
            for (int i = 0; ; i++)
                if (bytes[i] == 0x21 && bytes[i + 1] == (byte) 0xF9) { assertEquals(gif[1], bytes[i + 4]); break; }
            a.findViewById(R.id.buttonMenuGifExit).performClick();
            a.findViewById(R.id.buttonMenuGifLoopBoomerang).performClick();
            a.findViewById(R.id.buttonMenuGifSpeed3).performClick();
        }
        // Pressing boomerang and speed 3 hides each of those buttons and shows its partner.
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonMenuGifLoop).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.buttonMenuGifLoopBoomerang).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonMenuGifSpeed2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.buttonMenuGifSpeed3).getVisibility());
    }

    @Test
    public void gifPreviewSavesSharesAndLeaves() throws Exception {
        EditorActivity a = warped();
        Bitmap full = a.m_liquifyC.GetBitmap().copy(Bitmap.Config.ARGB_8888, false);
        createGif(a);
        a.findViewById(R.id.buttonMenuGifSave).performClick();
        File gif = saved(".gif")[0];
        // Saving must copy temp.gif byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(storage(), "temp.gif").toPath()), Files.readAllBytes(gif.toPath()));
        assertEquals(a.getString(R.string.AnimationSaved), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.buttonMenuGifShare).performClick();
        Uri sent = shared(a).getParcelableExtra(Intent.EXTRA_STREAM); // saved again, maybe a second later
        // Contents rather than names are compared, since sharing may write a second file with
        // another name.
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(new File(storage(), sent.getLastPathSegment()).toPath()));
        // The first round leaves by the exit button, the second by the back key; each must drop
        // the preview, leave one child in the container, show menu4 and restore the full warp
        // before a new GIF is made.
        for (int exit = 0; exit < 2; exit++) {
            if (exit == 0) a.findViewById(R.id.buttonMenuGifExit).performClick();
            else back(a);
            assertNull(a.webView);
            assertEquals(1, a.container.getChildCount());
            assertEquals(View.VISIBLE, a.findViewById(R.id.menu4).getVisibility());
            assertTrue(a.m_liquifyC.GetBitmap().sameAs(full));
            createGif(a);
        }
        // Back from the preview must not close the editor.
        assertFalse(a.isFinishing());
    }

    @Test
    public void leavingAsksToSaveAChangedPicture() throws Exception {
        EditorActivity a = editor(picture(40, 40, 20, 20, 4)).get();
        // An unchanged picture: buttonBack starts LaunchActivity, and the back key finishes
        // without asking.
        a.findViewById(R.id.buttonBack).performClick();
        assertEquals(LaunchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        back(a);
        assertTrue(a.isFinishing());

        EditorActivity b = warped();
        // A changed picture: back opens a dialog; Cancel keeps the editor, Yes saves one JPEG and
        // finishes.
        back(b);
        assertFalse(b.isFinishing());
        answer(AlertDialog.BUTTON_NEGATIVE); // Cancel
        assertFalse(b.isFinishing());
        back(b);
        answer(AlertDialog.BUTTON_POSITIVE); // Yes
        assertTrue(b.isFinishing());
        assertEquals(1, saved(".jpg").length);

        EditorActivity c = warped();
        back(c);
        // No finishes without saving, so the JPEG count stays at the 1 that b wrote.
        answer(AlertDialog.BUTTON_NEUTRAL); // No
        assertTrue(c.isFinishing());
        assertEquals(1, saved(".jpg").length);
    }
}
