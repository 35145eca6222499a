package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the picture being warped: fitted into the view (bitmapDest), then zoomed and panned
 * (zoomedBitmapDest).
 */
public class CaricatureSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** Locked by the editor and the render threads while they use the picture. */
    public final Object mLock = new Object();
    public EditorActivity m_activity;
    /** Where the whole picture fits the view, aspect kept and centred. */
    public Rect bitmapDest;
    /** bitmapDest after zoom and pan. */
    public Rect zoomedBitmapDest;

    private Bitmap m_bitmap;
    private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CaricatureSurfaceView(EditorActivity activity) {
        super(activity);
        m_activity = activity;
        getHolder().addCallback(this);
    }

    public void setBitmap(Bitmap bitmap) {
        synchronized (mLock) {
            m_bitmap = bitmap;
            placeBitmap();
        }
        Draw();
    }

    /** True while no picture is placed, so that the touch is to be ignored. */
    public boolean onTouch() {
        return zoomedBitmapDest == null;
    }

    /** Paints the picture into zoomedBitmapDest on the surface; nothing while there is none. */
    public void Draw() {
        synchronized (mLock) {
            if (zoomedBitmapDest == null || m_bitmap.isRecycled()) return;
            SurfaceHolder holder = getHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(m_bitmap, null, zoomedBitmapDest, m_paint);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (mLock) {
            placeBitmap();
        }
    }

    private void placeBitmap() {
        if (m_bitmap == null || getWidth() == 0 || getHeight() == 0) {
            bitmapDest = zoomedBitmapDest = null;
            return;
        }
        float scale = Math.min(getWidth() / (float) m_bitmap.getWidth(),
                getHeight() / (float) m_bitmap.getHeight());
        int width = Math.round(m_bitmap.getWidth() * scale);
        int height = Math.round(m_bitmap.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        bitmapDest = new Rect(left, top, left + width, top + height);
        zoomedBitmapDest = new Rect(bitmapDest);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Draw();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Draw();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
