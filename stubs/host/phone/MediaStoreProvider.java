/*
 * Stand-in for the phone's media store, which Robolectric lacks: a ContentProvider under the
 * authority "media" that keeps the images and thumbnails tables in SQLite and runs the callers'
 * projections, selections, arguments and sort orders as given, plus the media scanner's
 * "scan_file" call. As on a phone, an image row's bucket_id and bucket_display_name are worked
 * out from the folder of its _data on insert and update (and by the scanner), not taken from the
 * caller. It is the phone's part, not the app's, and is compiled with the tests.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final int THUMBNAIL_SIZE = 512;

    private SQLiteDatabase db;

    /** Registers a new, empty media store with the phone. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, orientation INTEGER, description TEXT,"
                + " date_added INTEGER, datetaken INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " image_id INTEGER, kind INTEGER)");
        return true;
    }

    /** .../images/media[/id] is the images table, .../images/thumbnails[/id] the thumbnails. */
    private static String table(Uri uri) {
        // Any Uri without a thumbnails segment, whether video, audio or the internal volume,
        // reaches the one images table; the phone's media store keeps these apart.
        return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
    }

    private static boolean isRow(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String selection(Uri uri, String selection) {
        if (!isRow(uri)) return TextUtils.isEmpty(selection) ? null : selection;
        return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] arguments(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection(uri, selection);
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                + " FROM " + table(uri)
                + (where == null ? "" : " WHERE (" + where + ")")
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, arguments(uri, selectionArgs));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        bucket(uri, values);
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        bucket(uri, values);
        return db.update(table(uri), values, selection(uri, selection), arguments(uri, selectionArgs));
    }

    /** An image row with _data is filed in its folder's bucket: the lower-cased path's hashCode. */
    private static void bucket(Uri uri, ContentValues values) {
        if (!"images".equals(table(uri)) || values.getAsString("_data") == null) return;
        File folder = new File(values.getAsString("_data")).getParentFile();
        values.put("bucket_id", folder.getPath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", folder.getName());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The media scanner: "scan_file" lists the photos of that file or folder tree that are not
     * listed yet and answers with the file's Uri under Intent.EXTRA_STREAM.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        Bundle out = new Bundle();
        try {
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg).getCanonicalFile()));
        } catch (IOException e) {
            out.putParcelable(Intent.EXTRA_STREAM, null);
        }
        return out;
    }

    private Uri scan(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!child.getName().startsWith(".")) scan(child.getCanonicalFile());
                }
            }
            return null;
        }
        String name = file.getName();
        String lower = name.toLowerCase(Locale.ROOT);
        if (!file.isFile() || !(lower.endsWith(".jpg") || lower.endsWith(".png"))) return null;
        Cursor listed = db.rawQuery("SELECT _id FROM images WHERE _data = ?", new String[] {file.getPath()});
        try {
            if (listed.moveToFirst()) return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, listed.getLong(0));
        } finally {
            listed.close();
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", name);
        v.put("title", name.substring(0, name.lastIndexOf('.')));
        v.put("mime_type", lower.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put("_size", file.length());
        v.put("orientation", degrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("datetaken", dateTaken(exif, file));
        Uri row = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        addThumbnail(file, ContentUris.parseId(row));
        return row;
    }

    private static int degrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    /** EXIF's date and time in milliseconds, else the file's time. */
    private static long dateTaken(ExifInterface exif, File file) {
        String taken = exif.getAttribute(ExifInterface.TAG_DATETIME);
        try {
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(taken).getTime();
        } catch (Exception e) {
            return file.lastModified();
        }
    }

    /** A MINI_KIND thumbnail: the photo at most THUMBNAIL_SIZE wide or high, as a JPEG. */
    private void addThumbnail(File file, long imageId) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > THUMBNAIL_SIZE || options.outHeight / options.inSampleSize > THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap thumb = BitmapFactory.decodeFile(file.getPath(), options);
        if (thumb == null) return;
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
        folder.mkdirs();
        File out = new File(folder, imageId + ".jpg");
        OutputStream stream = new FileOutputStream(out);
        try {
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        } finally {
            stream.close();
        }
        ContentValues v = new ContentValues();
        v.put("_data", out.getPath());
        v.put("image_id", imageId);
        v.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
        db.insert("thumbnails", null, v);
    }
}
