/*
 * Exercises the editor's warp tools on synthetic pictures: a grey field with one red square, whose
 * red pixel count and mean position from TestSupport.reds show how an effect moved or resized it.
 * Touches are given in picture pixels and mapped to the screen through the surface view's zoomed
 * destination rect, so they keep hitting the same pixel after a pinch zoom or pan. Further tests
 * cover the restore dialog and the menu's category panels.
 */
package hu.zaldetra.android;

import static hu.zaldetra.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorWarpTest {

    /**
     * The red square spans x 27 to 33 around (30, 50); each button selects an effect or brush
     * setting that the next touch uses.
     */
    @Test
    public void touchesWarpWithTheSelectedEffectAndBrush() throws Exception {
        EditorActivity a = editor(picture(100, 100, 30, 50, 4)).get();
        Bitmap b = a.m_liquifyC.GetBitmap();
        float[] from = screen(a, 30, 50), to = screen(a, 45, 50);
        touch(a.mySurfaceView, MotionEvent.ACTION_DOWN, from[0], from[1]);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, from[0], from[1], 0);
        // The move's first sample is the down point and its batched sample at time 10 lies 15
        // pixels right, so the drag carries the red from (30, 50) to (45, 50).
        move.addBatch(10, to[0], to[1], 1, 1, 0);
        a.mySurfaceView.dispatchTouchEvent(move);
        assertEquals(RED, b.getPixel(45, 50));
        assertTrue(a.changedPic);

        // The delete effect at the dragged spot turns that pixel grey again.
        a.findViewById(R.id.buttonMenuSmudgeDelete).performClick();
        release(a, 45, 50);
        assertEquals(GREY, b.getPixel(45, 50));

        // reds(b)[0] is the red pixel count: a wide-arrow tap on the mark raises it and two narrow
        // taps bring it below the last count.
        float red = reds(b)[0];
        a.findViewById(R.id.buttonMenuSmudgeArrowWide).performClick();
        release(a, 30, 50);
        assertTrue(reds(b)[0] > red);
        red = reds(b)[0];
        a.findViewById(R.id.buttonMenuSmudgeArrowNarrow).performClick();
        release(a, 30, 50);
        release(a, 30, 50);
        assertTrue(reds(b)[0] < red);

        // Restart puts the original picture back, so both twirls start from the same square and
        // differ only in the sign of the change in mean y, reds(b)[1].
        a.m_liquifyC.Restart();
        a.findViewById(R.id.buttonMenuSmudgeTwirlRight).performClick();
        release(a, 20, 50); // the mark is east of the centre: clockwise turns it down
        assertTrue(reds(b)[1] > 50.5f);
        a.m_liquifyC.Restart();
        a.findViewById(R.id.buttonMenuSmudgeTwirlLeft).performClick();
        release(a, 20, 50);
        assertTrue(reds(b)[1] < 49.5f);
        assertEquals(CLiquifyC.EffectType.ET_SWIRL_CCW, a.m_liquifyC.m_selectedEffect);

        // Size1 and Hardness3 give radius 20 and strength 2.0, checked after the next picture
        // loads; result code -1 is Activity.RESULT_OK.
        a.findViewById(R.id.buttonMenuSettingsSize1).performClick();
        a.findViewById(R.id.buttonMenuSettingsHardness3).performClick();
        a.onActivityResult(EditorActivity.SELECT_PICTURE, -1, new Intent().setData(android.net.Uri.fromFile(save(b, "b.png")))); // the next picture keeps the brush
        assertEquals(20, a.m_liquifyC.m_radius);
        assertEquals(2.0f, a.m_liquifyC.m_strength, 0);
        ImageView size1 = a.findViewById(R.id.buttonMenuSettingsSize1);
        assertEquals(R.drawable.menu_edit_size1_selected, shadowOf(size1.getDrawable()).getCreatedFromResId());
        ImageView left = a.findViewById(R.id.buttonMenuSmudgeTwirlLeft);
        assertEquals(R.drawable.menu_smudge_twirl_left_selected, shadowOf(left.getDrawable()).getCreatedFromResId());
    }

    /**
     * Pointer 0 keeps the default id 0 and pointer 1 gets id 1; coords gives both fingers the same
     * y.
     */
    private static MotionEvent two(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        return MotionEvent.obtain(0, 0, action, 2, ids, coords(x0, x1, y), 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static MotionEvent.PointerCoords[] coords(float x0, float x1, float y) {
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x0;
        c[1].x = x1;
        c[0].y = c[1].y = y;
        return c;
    }

    /**
     * Spreading the fingers from 40 to 80 pixels apart about x 160 enlarges the destination rect
     * over 1.1 times while its centre stays put; moving both 30 right then shifts the rect 30
     * right without resizing it.
     */
    @Test
    public void pinchZoomsTwoFingersPanAndTouchesFollowTheZoom() throws Exception {
        EditorActivity a = editor(picture(100, 100, 70, 20, 4)).get();
        CaricatureSurfaceView v = a.mySurfaceView;
        Rect fitted = new Rect(v.bitmapDest);
        touch(v, MotionEvent.ACTION_DOWN, 140, 235);
        // The 1 << 8 puts pointer index 1 in the action's index bits, so this is the second finger
        // going down.
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 140, 180, 235));
        v.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, 120, 200, 235));
        Rect zoomed = new Rect(v.zoomedBitmapDest);
        assertTrue(zoomed.width() > fitted.width() * 1.1);
        assertEquals(fitted.centerX(), zoomed.centerX(), 1);
        MotionEvent pan = two(MotionEvent.ACTION_MOVE, 120, 200, 235);
        // The batched sample keeps the 80-pixel spacing, so the gesture pans without zooming.
        pan.addBatch(10, coords(150, 230, 235), 0);
        v.dispatchTouchEvent(pan);
        zoomed.offset(30, 0);
        assertEquals(zoomed, v.zoomedBitmapDest);
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 1 << 8, 150, 230, 235));
        touch(v, MotionEvent.ACTION_UP, 150, 235);

        Bitmap b = a.m_liquifyC.GetBitmap();
        float red = reds(b)[0];
        a.findViewById(R.id.buttonMenuSmudgeArrowWide).performClick();
        release(a, 70, 20); // magnifies about the mark's centre only where the touch maps right
        assertTrue(reds(b)[0] > red * 1.2f);
        // Indices 1 and 2 are the mean y and x, which stay at the mark's centre (20, 70) within
        // 0.3 pixels.
        assertEquals(20, reds(b)[1], 0.3);
        assertEquals(70, reds(b)[2], 0.3);
    }

    /**
     * The restore button asks first; only the dialog's positive button restarts the picture and
     * resets the effect to ET_PIXELMOVE.
     */
    @Test
    public void restoreDialogRestartsThePicture() throws Exception {
        EditorActivity a = editor(picture(60, 60, 30, 30, 4)).get();
        // The immutable copy keeps the starting pixels, as b itself is edited in place.
        Bitmap b = a.m_liquifyC.GetBitmap(), original = b.copy(Bitmap.Config.ARGB_8888, false);
        a.findViewById(R.id.buttonMenuSmudgeArrowWide).performClick();
        release(a, 30, 30);
        assertFalse(b.sameAs(original));
        a.findViewById(R.id.buttonMenuCameraRestore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the picture is compared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(b.sameAs(original));
        assertEquals(CLiquifyC.EffectType.ET_PIXELMOVE, a.m_liquifyC.m_selectedEffect);
    }

    @Test
    public void categoryButtonsOpenAndCloseTheirPanels() {
        // VISIBLE_INDEX set to a category button opens that button's panel at launch.
        EditorActivity a = Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("VISIBLE_INDEX", R.id.buttonMenuSave)).setup().get();
        int[] buttons = {R.id.buttonMenuCamera, R.id.buttonMenuSettings, R.id.buttonMenuSmudge, R.id.buttonMenuGif, R.id.buttonMenuSave};
        int[] panels = {R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4, R.id.menu5};
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu5).getVisibility());
        // Each category button shows its own panel and hides the other four; pressing the open
        // panel's button again closes it and shows menu0.
        for (int i = 0; i < 5; i++) {
            a.findViewById(buttons[i]).performClick();
            for (int j = 0; j < 5; j++)
                assertEquals(i == j ? View.VISIBLE : View.GONE, a.findViewById(panels[j]).getVisibility());
        }
        a.findViewById(R.id.buttonMenuSave).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu0).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.menu5).getVisibility());
        // Built with null attributes, the layout still wires its buttons to its panels.
        MenuLayout xml = new MenuLayout(a, null); // as inflated from a layout
        xml.findViewById(R.id.buttonMenuCamera).performClick();
        assertEquals(View.VISIBLE, xml.findViewById(R.id.menu1).getVisibility());
    }
}
