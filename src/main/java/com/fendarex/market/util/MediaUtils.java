/*
 * Turns a media Uri into a file path. File Uris give their path directly; any other Uri is queried
 * for the DATA column of its first row.
 */
package com.fendarex.market.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaUtils {

    /** 返回 content 或 file Uri 对应的文件路径，查不到时返回 null */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] proj = {MediaStore.MediaColumns.DATA};
        // A null cursor or an empty result leaves path null. The cursor is closed after reading.
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(proj[0]));
            }
            cursor.close();
        }
        return path;
    }
}
