/*
 * Turns a picked Uri into a file-system path. Document Uris are handled by authority as external
 * storage, downloads or media; other content Uris are queried for their _data column; file Uris
 * give their path directly. Any case it cannot resolve returns null.
 */
package cn.gov.renmebex.app.UploadImgForH5;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 由选择图片返回的Uri得到文件路径（含Android 4.4的文档Uri）
 */
public class GetPathFromUri4kitkat {

    /**
     * @return 文件路径，无法得到时为null
     */
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form type:rest, for example "primary:DCIM/a.jpg" or
            // "image:42"; only the first two colon-separated parts are used.
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                //外部存储 primary:路径
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    // Only the primary volume is handled, and any other volume falls through to
                    // null. For example, primary:DCIM/a.jpg gives the external storage directory
                    // plus /DCIM/a.jpg.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                //下载
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                // The whole download document id is parsed as a long, so a non-numeric id throws
                // NumberFormatException out of getPath.
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                //媒体 类型:id
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    // Looks up the row whose _id is the part after the colon, so image:42 queries
                    // the image table for _id 42. An unknown type leaves contentUri null and the
                    // method returns null.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    //查询Uri的_data列
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // A missing _data column makes getColumnIndexOrThrow throw, which is caught like any
            // other RuntimeException and yields null; the cursor is closed on every path.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
