package hu.zaldetra.android;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF file frame by frame; the encoding is com.squareup.gifencoder's.
 */
public class GifEncoder {

    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private int delay;
    private int repeat;

    /** Opens the file, making its folder when missing; false when it can't. */
    public boolean start(String path) {
        try {
            File file = new File(path);
            File folder = file.getParentFile();
            if (folder != null && !folder.exists()) folder.mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(file));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Each frame's delay in milliseconds. */
    public void setDelay(int ms) {
        delay = ms;
    }

    /** How many times the animation plays again; 0 loops forever. */
    public void setRepeat(int iterations) {
        repeat = iterations;
    }

    /** Adds the bitmap's pixels as one frame; the first frame sets the picture's size. */
    public boolean addFrame(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (encoder == null) {
                encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, repeat);
            }
            encoder.addImage(pixels, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Ends the file and closes it. */
    public boolean finish() {
        try {
            if (encoder != null) encoder.finishEncoding();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
