/*
 * Resolves an image Uri to a file path. A file Uri gives its own path; a content Uri is looked up
 * in the media store's data column.
 */
package com.zenravio.qrcode;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind an image's Uri.
 */
public class ImageUtil {
    /** The path of a file Uri, or of a content Uri that the media store knows; null otherwise. */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Only the data column is requested, so the path is column 0 of the first row.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // A null cursor, an empty result or any other scheme falls through to null.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst())
                        return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
