package hu.zaldetra.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the screens: ads, the content JSON, picture loading.
 */
public class Utility {

    /** The content JSON: the last one fetched, kept across starts in SharedPreferences. */
    public static JSONObject persistentJSONObject = new JSONObject();

    private static final String PREFERENCES = "content";
    private static final String CONTENT_KEY = "json";

    private final Activity activity;

    public Utility(Activity activity) {
        this.activity = activity;
    }

    /**
     * Downloads the picture off the main thread and shows it in the container's R.id.jpg view.
     */
    public void loadImage(RelativeLayout container, final String url) {
        final ImageView imageView = container.findViewById(R.id.jpg);
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] data = download(url);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void loadAppodeal(Activity activity, int adType, String placement) {
        Appodeal.show(activity, adType, placement);
    }

    /**
     * Tells whether the device has a connected network. When it has, the content JSON is fetched
     * and kept; either way persistentJSONObject is the last one kept.
     */
    public static boolean checkOnline(Activity activity) {
        ConnectivityManager manager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (online) {
            final String url = activity.getString(R.string.content_url);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                byte[] data = executor.submit(() -> download(url)).get(10, TimeUnit.SECONDS);
                String json = new String(data, "UTF-8");
                persistentJSONObject = new JSONObject(json);
                preferences.edit().putString(CONTENT_KEY, json).apply();
                return true;
            } catch (Exception e) {
                android.util.Log.w("checkOnline", "content not fetched: " + e);
            } finally {
                executor.shutdownNow();
            }
        }
        try {
            persistentJSONObject = new JSONObject(preferences.getString(CONTENT_KEY, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return online;
    }

    /**
     * Decodes the picture file, sampled down so that its longer side is not far over maxSize.
     */
    public static Bitmap LoadBitmap(Context context, String path, int maxSize) {
        try (FileInputStream stream = new FileInputStream(path)) {
            return LoadBitmap(stream, Bitmap.Config.ARGB_8888, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the picture as a mutable bitmap of the given config, sampled down so that its
     * longer side is not far over maxSize; null when it can't be read.
     */
    public static Bitmap LoadBitmap(FileInputStream stream, Bitmap.Config config, int maxSize) {
        byte[] data;
        try {
            data = readAll(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        if (longer <= 0) return null;
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null && (!bitmap.isMutable() || bitmap.getConfig() != config)) {
            bitmap = bitmap.copy(config, true);
        }
        return bitmap;
    }

    /**
     * The path to read a picture URI from that ImgLoader could not turn into a file: the URI
     * itself, which EditorActivity reads as a stream.
     */
    public static String getPath(Context context, Uri uri) {
        return uri.toString();
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
