package hu.zaldetra.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Arrays;

/**
 * The warp engine. It keeps the original picture and a displacement field: each pixel of the
 * warped picture shows the original at its own place plus its displacement.
 */
public class CLiquifyC {

    public enum EffectType { ET_PIXELMOVE, ET_MAGNIFY, ET_MINIFY, ET_SWIRL_CW, ET_SWIRL_CCW, ET_UNDO }

    /** How far one touch of magnify or minify scales, and how far (radians) a swirl turns. */
    private static final float SCALE_STEP = 0.2f;
    private static final float SWIRL_STEP = 0.3f;
    /** How far the zoomed picture may grow, in times its fitted size. */
    private static final float MAX_ZOOM = 4.0f;

    public EffectType m_selectedEffect = EffectType.ET_PIXELMOVE;
    /** Brush radius in picture pixels; like m_strength, shared by every engine, so a new picture keeps it. */
    public static int m_radius = 40;
    /** Brush hardness: how much of the brush acts at full weight. */
    public static float m_strength = 1.5f;

    private final CaricatureSurfaceView m_view;
    private final Bitmap m_bitmap;
    private final Bitmap m_origBitmap;
    private final int m_width;
    private final int m_height;
    private final int[] m_source;
    private final int[] m_pixels;
    private final float[] m_dx;
    private final float[] m_dy;

    public CLiquifyC(Bitmap bitmap, CaricatureSurfaceView view) {
        m_view = view;
        m_bitmap = bitmap;
        m_width = bitmap.getWidth();
        m_height = bitmap.getHeight();
        m_source = new int[m_width * m_height];
        bitmap.getPixels(m_source, 0, m_width, 0, 0, m_width, m_height);
        m_pixels = m_source.clone();
        m_dx = new float[m_source.length];
        m_dy = new float[m_source.length];
        m_origBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Changes the field within m_radius of pos with the selected effect. For ET_PIXELMOVE, delta
     * is the previous minus the current touch point.
     */
    public void UpdateEffect(Vector2D pos, Vector2D delta) {
        int r = m_radius;
        int left = Math.max(0, (int) pos.x - r), right = Math.min(m_width - 1, (int) pos.x + r);
        int top = Math.max(0, (int) pos.y - r), bottom = Math.min(m_height - 1, (int) pos.y + r);
        float angle = m_selectedEffect == EffectType.ET_SWIRL_CW ? SWIRL_STEP : -SWIRL_STEP;
        float scale = m_selectedEffect == EffectType.ET_MAGNIFY ? -SCALE_STEP : SCALE_STEP;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                float px = x - pos.x, py = y - pos.y;
                float falloff = 1.0f - (px * px + py * py) / (r * r);
                if (falloff <= 0) continue;
                float weight = Math.min(1.0f, falloff * falloff * m_strength);
                int i = y * m_width + x;
                switch (m_selectedEffect) {
                    case ET_PIXELMOVE:
                        m_dx[i] += delta.x * weight;
                        m_dy[i] += delta.y * weight;
                        break;
                    case ET_MAGNIFY:
                    case ET_MINIFY:
                        m_dx[i] += px * scale * weight;
                        m_dy[i] += py * scale * weight;
                        break;
                    case ET_SWIRL_CW:
                    case ET_SWIRL_CCW:
                        // samples the original turned back by the angle, so the picture turns by it
                        float cos = (float) Math.cos(angle * weight), sin = (float) Math.sin(angle * weight);
                        m_dx[i] += px * cos + py * sin - px;
                        m_dy[i] += -px * sin + py * cos - py;
                        break;
                    case ET_UNDO:
                        m_dx[i] *= 1.0f - weight;
                        m_dy[i] *= 1.0f - weight;
                        break;
                }
            }
        }
        render(1.0f, left, top, right, bottom, m_bitmap);
    }

    /** Renders the picture with the field scaled by t (0 the original, 1 the full warp). */
    public void Morph(float t, boolean redraw) {
        render(t, 0, 0, m_width - 1, m_height - 1, m_bitmap);
        if (redraw) m_view.Draw();
    }

    /** Renders the full warp into the bitmap that GetOriginalBitmap returns. */
    public void UpdateOrigBitmap() {
        render(1.0f, 0, 0, m_width - 1, m_height - 1, m_origBitmap);
    }

    /** Drops the warp. */
    public void Restart() {
        Arrays.fill(m_dx, 0);
        Arrays.fill(m_dy, 0);
        render(1.0f, 0, 0, m_width - 1, m_height - 1, m_bitmap);
    }

    /** Scales the shown picture about its centre by (1 + diff), between fitted and MAX_ZOOM times. */
    public void Zoom(float diff) {
        Rect fitted = m_view.bitmapDest, zoomed = m_view.zoomedBitmapDest;
        if (fitted == null) return;
        float width = Math.max(fitted.width(), Math.min(fitted.width() * MAX_ZOOM, zoomed.width() * (1 + diff)));
        float height = width * fitted.height() / fitted.width();
        int left = Math.round(zoomed.exactCenterX() - width / 2);
        int top = Math.round(zoomed.exactCenterY() - height / 2);
        zoomed.set(left, top, left + Math.round(width), top + Math.round(height));
    }

    /** Moves the shown picture; dx and dy are the previous minus the current finger point. */
    public void Pan(int dx, int dy) {
        if (m_view.zoomedBitmapDest != null) m_view.zoomedBitmapDest.offset(-dx, -dy);
    }

    public Bitmap GetBitmap() {
        return m_bitmap;
    }

    public Bitmap GetOriginalBitmap() {
        return m_origBitmap;
    }

    public void Recycle() {
        m_bitmap.recycle();
        m_origBitmap.recycle();
    }

    public void Terminate() {
        synchronized (m_view.mLock) {
            Recycle();
        }
    }

    private void render(float t, int left, int top, int right, int bottom, Bitmap target) {
        synchronized (m_view.mLock) {
            if (target.isRecycled()) return;
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    int i = y * m_width + x;
                    m_pixels[i] = sample(x + m_dx[i] * t, y + m_dy[i] * t);
                }
            }
            target.setPixels(m_pixels, top * m_width + left, m_width, left, top,
                    right - left + 1, bottom - top + 1);
        }
    }

    /** The original's colour at (x, y), interpolated between the four nearest pixels. */
    private int sample(float x, float y) {
        x = Math.max(0, Math.min(m_width - 1, x));
        y = Math.max(0, Math.min(m_height - 1, y));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, m_width - 1), y1 = Math.min(y0 + 1, m_height - 1);
        float fx = x - x0, fy = y - y0;
        int c00 = m_source[y0 * m_width + x0], c10 = m_source[y0 * m_width + x1];
        int c01 = m_source[y1 * m_width + x0], c11 = m_source[y1 * m_width + x1];
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = ((c00 >>> shift) & 0xFF) * (1 - fx) + ((c10 >>> shift) & 0xFF) * fx;
            float bottom = ((c01 >>> shift) & 0xFF) * (1 - fx) + ((c11 >>> shift) & 0xFF) * fx;
            color |= Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return color;
    }
}
