package app.device;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import app.logging.AppLogger;

import java.io.File;
import java.io.IOException;

/**
 * Finds photos in the media store by the time they were taken, and makes files for new photos.
 */
public class ImageHelper {

    /**
     * Photos taken from fromMillis to toMillis, both inclusive, are ordered oldest first, and the
     * one at position index is returned as its content uri and date taken in ms. Null when there
     * is none or the media store cannot be read.
     */
    public static Pair<Uri, Long> getPhotoBetweenTimestamps(Context context, int index, long fromMillis, long toMillis, AppLogger logger) {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN};
        String selection = MediaStore.Images.Media.DATE_TAKEN + " >= ? AND " + MediaStore.Images.Media.DATE_TAKEN + " <= ?";
        String[] args = {String.valueOf(fromMillis), String.valueOf(toMillis)};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, args, MediaStore.Images.Media.DATE_TAKEN + " ASC")) {
            if (cursor == null || !cursor.moveToPosition(index)) {
                return null;
            }
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            return new Pair<>(uri, cursor.getLong(1));
        } catch (RuntimeException e) {
            logger.error("getPhotoBetweenTimestamps failed", e);
            return null;
        }
    }

    /**
     * A new empty file in the app's Pictures folder, the folder the FileProvider shares.
     */
    public static File createImageFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            throw new IOException("no external files dir");
        }
        dir.mkdirs();
        return File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }
}
