package hu.zaldetra.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a picture's URI.
 */
public class ImgLoader {

    /**
     * The file path of a file URI, or of a content URI whose provider answers a _data column;
     * null otherwise.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        String[] projection = { MediaStore.Images.ImageColumns.DATA };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (column >= 0) return cursor.getString(column);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
