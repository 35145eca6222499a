package hu.zaldetra.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Pictures, touches and waiting, shared by the tests. */
class TestSupport {
    static final int GREY = 0xFF808080, RED = 0xFFFF0000;

    /** FileProvider keeps its roots statically, but each test has its own storage folder. */
    static void clearProviderCache() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static File storage() {
        File dir = new File(Environment.getExternalStorageDirectory(), "PhotoWarp");
        dir.mkdirs();
        return dir;
    }

    /** A grey picture with a red square of side 2*half centred at (x, y). */
    static Bitmap picture(int w, int h, int x, int y, int half) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                b.setPixel(i, j, Math.abs(i - x) < half && Math.abs(j - y) < half ? RED : GREY);
        return b;
    }

    static File save(Bitmap b, String name) throws Exception {
        return save(b, new File(storage(), name));
    }

    static File save(Bitmap b, File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    /** The editor opened with a picture as a sister app hands one in, with no PhotoWarp folder yet. */
    static ActivityController<EditorActivity> editor(Bitmap picture) throws Exception {
        File f = save(picture, new File(Environment.getExternalStorageDirectory(), "in.png"));
        return Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("fromFaceOff", f.getPath())).setup();
    }

    static boolean red(int c) {
        return ((c >> 16) & 0xFF) - ((c >> 8) & 0xFF) > 100;
    }

    /** How many pixels are red, and their mean y and x. */
    static float[] reds(Bitmap b) {
        float n = 0, y = 0, x = 0;
        for (int j = 0; j < b.getHeight(); j++)
            for (int i = 0; i < b.getWidth(); i++)
                if (red(b.getPixel(i, j))) { n++; y += j; x += i; }
        return new float[] {n, y / n, x / n};
    }

    /** The screen point of picture pixel (x, y). */
    static float[] screen(EditorActivity a, float x, float y) {
        android.graphics.Rect r = a.mySurfaceView.zoomedBitmapDest;
        Bitmap b = a.m_liquifyC.GetBitmap();
        return new float[] {r.left + (x + 0.5f) * r.width() / b.getWidth(), r.top + (y + 0.5f) * r.height() / b.getHeight()};
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on picture pixel (x, y): the effect acts where the finger is released. */
    static void release(EditorActivity a, float x, float y) {
        float[] p = screen(a, x, y);
        touch(a.mySurfaceView, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(a.mySurfaceView, MotionEvent.ACTION_UP, p[0], p[1]);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
