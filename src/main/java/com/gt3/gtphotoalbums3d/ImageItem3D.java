/*
 * Holds the decoded bitmaps of one album as a single shared instance and keeps a small window of
 * them around the viewed position in memory. setAlbumPath counts the album's image files through
 * MediaStore, sizes the id and bitmap arrays to that count, fills the ids with loadIds and decodes
 * the start image and its neighbours. triggerPreload then posts PreloadImage runnables to the
 * Handler for the pages next to a position and recycles those further out, while getBitmap decodes
 * on the spot when a slot is still empty. bitmaps and bitmapIds are parallel arrays indexed by
 * album position, so count and the ids must be set before either is read.
 */
package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;

public class ImageItem3D {

    /**
     * ONE_PAGE shows one image per position; TWO_PAGES widens the preload window and doubles the
     * decode sample factor, halving each dimension.
     */
    public enum SHOW_MODE {
        ONE_PAGE,
        TWO_PAGES,
    }

    public SHOW_MODE showMode = SHOW_MODE.ONE_PAGE;

    public final static String                  SORT_ORDER                  = android.provider.MediaStore.Images.Media.DISPLAY_NAME + " ASC";
    /**
     * Scale applied to the screen size when low quality is asked for; for a 1080 by 1920 screen
     * the target becomes 540 by 960.
     */
    private static final double                 CORRECTION_FACTOR_LOW_QUALITY   = 0.5;

    private static final double                 CORRECTION_FACTOR               = 1.0;

    /**
     * Shared instance, created by the first getInstance call.
     */
    private static ImageItem3D      instance            = null;
    /**
     * Base delays in milliseconds for posted preloads; the code adds 1, 2 or 3 to DELAYS[0] so
     * runnables posted together keep distinct times in posting order.
     */
    public static final int[]                   DELAYS  = {1, 50, 100};
    /**
     * Only tested for being non-empty before querying; the queries themselves filter on
     * app.albums.getAlbumPath().
     */
    private String 					            albumPath = "";
    /**
     * Decoded image per album position, null when not loaded or cleared; same length as bitmapIds.
     */
    private Bitmap[]                            bitmaps = null;
    /**
     * MediaStore _ID of each existing image file, in the order given by app.QUERY_SORT_ORDER.
     */
    private String[]                            bitmapIds = null;
    /**
     * -1 means not yet counted; getAlbumImageCount only queries while it holds -1.
     */
    private int                                 count = -1;
    /**
     * One Options object reused by every decode, so each PreloadImage.run resets inSampleSize and
     * inJustDecodeBounds before use.
     */
    private BitmapFactory.Options 		        options = null;
    private GTPhotoAlbums3DApplication          app;

    /**
     * Screen size in pixels set by the caller; PreloadImage scales it into the decode target size.
     */
    public int                                  screenW = 0;
    public int                                  screenH = 0;

    /**
     * Runs posted preloads on the thread whose Looper was current when the instance was created.
     */
    private Handler                             h = new Handler();

    /**
     * Last runnable created; removeCallbacks(preloader) cancels only that one pending post, not
     * earlier ones.
     */
    private PreloadImage                        preloader;

    private int                                 currentImage = 0;

    /**
     * -1 stands for currentImage and -2 for the last position, so with 10 ids -2 resolves to 9.
     * The id is looked up in MediaStore for its DATA path; a missing row, a bad index or any
     * exception leaves the empty string.
     */
    public String getImageName(int image_id){
        if( image_id == -1 )
            image_id=currentImage;
        if( image_id == -2 )
            image_id=bitmapIds.length-1;
        String name = "";
        try {
            String _id=bitmapIds[image_id];
            Cursor cursor = app.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA },
                    MediaStore.Images.Media._ID + " = ?",
                    new String[] { _id }, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e){

        }
        return name;
    }

    public static ImageItem3D getInstance(Context ctx) {
        if(instance == null) {
            instance = new ImageItem3D(ctx);
        }
        return instance;
    }

    /**
     * Only the application context from ctx is kept, through app.
     */
    private ImageItem3D(Context ctx) {
        options = new BitmapFactory.Options();
        app = (GTPhotoAlbums3DApplication) ctx.getApplicationContext();
    }

    /**
     * Reloads the current album with the last id as start image, so loadIds returns count-1 and
     * decoding starts at the end; bitmapIds must already be filled by an earlier setAlbumPath.
     */
    public void gotoLastImage(){
        setAlbumPath(albumPath, bitmapIds[bitmapIds.length-1]);
    }

    public void setAlbumPath(String newAlbumPath) {
        setAlbumPath(newAlbumPath,"");
    }

    public void setAlbumPath(String newAlbumPath,String firstImage) {
        albumPath = newAlbumPath;
        // count must go back to -1 first, since getAlbumImageCount returns the cached value
        // otherwise and the new arrays would keep the old album's size.
        count = -1;
        count = getAlbumImageCount();
        currentImage = 0;
        // Old bitmaps are recycled before the arrays are replaced so their pixel memory is
        // released at once.
        if( bitmaps != null ) {
            for (int i = 0; i < bitmaps.length; i++) {
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                    bitmaps[i] = null;
                }
            }
        }
        if( bitmapIds != null ) {
            for (int i = 0; i < bitmapIds.length; i++) {
                bitmapIds[i] = null;
            }
        }
        bitmapIds=null;
        bitmaps = null;
        bitmaps = new Bitmap[count];
        bitmapIds = new String[count];
        // firstImage is an _ID; its position becomes currentImage, or 0 when no listed id matches.
        if( !firstImage.equals("") ){
            currentImage=loadIds(firstImage);
        } else {
            currentImage=0;
            loadIds();
        }
        if (count > 0 && currentImage < count) {
            // Every preload still queued for the previous album is dropped, since its position
            // may lie past the new arrays.
            h.removeCallbacksAndMessages(null);
            preloader = new PreloadImage(currentImage, false);
            // Current and next images are decoded synchronously so they are ready when this
            // returns; the other neighbours are posted.
            preloader.run();
            if( currentImage < count-1 ){
                preloader = new PreloadImage(currentImage+1, false);
                preloader.run();
            }
            if (showMode == SHOW_MODE.ONE_PAGE) {
                if (currentImage > 0) {
                    preloader = new PreloadImage(currentImage - 1);
                    h.postDelayed(preloader, DELAYS[0]);
                }
            } else if (showMode == SHOW_MODE.TWO_PAGES) {
                // TWO_PAGES posts currentImage-2, -1 and +1; the +1 slot was just decoded, so its
                // run normally finds it filled and does nothing.
                if (currentImage > 1) {
                    preloader = new PreloadImage(currentImage - 2);
                    h.postDelayed(preloader, DELAYS[0]);
                    preloader = new PreloadImage(currentImage - 1);
                    h.postDelayed(preloader, DELAYS[0] + 1);
                }
                if (currentImage < count - 1) {
                    preloader = new PreloadImage(currentImage + 1);
                    h.postDelayed(preloader, DELAYS[0] + 2);
                }
            }
        }
    }

    private int loadIds() {
        return loadIds("");
    }

    /**
     * Fills bitmapIds with the _ID of each row whose file still exists, using the same query and
     * file check as getAlbumImageCount so the ids fit the array sized by count. Rows for missing
     * files are skipped without taking an index. Returns the index of the row matching _id, or 0
     * when none matches.
     */
    private int loadIds(String _id) {
        int position=0;
        if (albumPath != null && !albumPath.equals("")) {
            int i = 0;
            String[] proj = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA };
            // LIKE path/% with NOT LIKE path/%/% keeps files directly in the album folder and
            // leaves out subfolders: for album /x, /x/a.jpg passes and /x/y/b.jpg does not.
            Cursor cursor = app.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    proj, MediaStore.Images.Media.DATA + " LIKE ?" + " AND "
                            + MediaStore.Images.Media.DATA + " NOT LIKE ?",
                    new String[] { app.albums.getAlbumPath() + "/%",
                            app.albums.getAlbumPath() + "/%/%" },
                    app.QUERY_SORT_ORDER);
            boolean records = cursor.moveToFirst();
            while (records) {
                File image = new File(cursor.getString(1));
                if (image.exists() && image.isFile()) {
                    bitmapIds[i] = cursor.getString(0);
                    if( cursor.getString(0).equals(_id) ){
                        position = i;
                    }
                    i++;
                }
                records = cursor.moveToNext();
            }
            cursor.close();
        }
        return position;
    }

    /**
     * In ONE_PAGE, for position 5 it posts decodes of 4 and 6 and recycles 3 and 7. In TWO_PAGES,
     * for position 6 it posts 2, 3, 8 and 9 and recycles 1 and 10. Each guard keeps the touched
     * indices inside 0..count-1.
     */
    public void triggerPreload(int position) {
        if (showMode == SHOW_MODE.ONE_PAGE) {
            // Only the last created runnable is cancelled; earlier posts still run, and run skips
            // slots already filled.
            h.removeCallbacks(preloader);
            if (position > 0) {
                preloader = new PreloadImage(position - 1);
                h.postDelayed(preloader, DELAYS[0]);
            }
            if (position < count - 1) {
                preloader = new PreloadImage(position + 1);
                h.postDelayed(preloader, DELAYS[0] + 1);
            }
            if (position > 1 && bitmaps[position - 2] != null) {
                if (!bitmaps[position - 2].isRecycled()) {
                    bitmaps[position - 2].recycle();
                }
                bitmaps[position - 2] = null;
            }
            if (position < count - 2 && bitmaps[position + 2] != null) {
                if (!bitmaps[position + 2].isRecycled()) {
                    bitmaps[position + 2].recycle();
                }
                bitmaps[position + 2] = null;
            }
        } else if (showMode == SHOW_MODE.TWO_PAGES) {
            h.removeCallbacks(preloader);
            if (position > 3) {
                preloader = new PreloadImage(position - 4);
                h.postDelayed(preloader, DELAYS[0]);
                preloader = new PreloadImage(position - 3);
                h.postDelayed(preloader, DELAYS[0] + 1);
            }
            if (position < count - 3) {
                preloader = new PreloadImage(position + 2);
                h.postDelayed(preloader, DELAYS[0] + 2);
                preloader = new PreloadImage(position + 3);
                h.postDelayed(preloader, DELAYS[0] + 3);
            }
            if (position > 4 && bitmaps[position - 5] != null) {
                if (!bitmaps[position - 5].isRecycled()) {
                    bitmaps[position - 5].recycle();
                }
                bitmaps[position - 5] = null;
            }
            if (position < count - 4 && bitmaps[position + 4] != null) {
                if (!bitmaps[position + 4].isRecycled()) {
                    bitmaps[position + 4].recycle();
                }
                bitmaps[position + 4] = null;
            }
        }
    }

    /**
     * Decodes synchronously on the calling thread when the slot is empty; positions at or beyond
     * count, or a failed decode, return null.
     */
    public Bitmap getBitmap(int position) {
        Bitmap result = null;
        if( position < count ) {
            if (bitmaps[position] == null) {
                h.removeCallbacks(preloader);
                preloader = new PreloadImage(position);
                preloader.run();
            }
            result = bitmaps[position];
        }
        return result;
    }

    /**
     * Maps the EXIF orientation tag to degrees for the rotate tags; flipped or unknown values give
     * 0 and are left unrotated.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Decodes one album position into bitmaps, either at once when run is called directly or later
     * through the Handler. A slot already holding a live bitmap is left as is.
     */
    private class PreloadImage implements Runnable {

        private int preloadPosition = 0;
        /**
         * Selects the CORRECTION_FACTOR_LOW_QUALITY target instead of the full screen size.
         */
        private boolean lowQ=false;

        PreloadImage(int preloadToPosition, boolean lowQuality) {
            preloadPosition = preloadToPosition;
            lowQ=lowQuality;
        }

        PreloadImage(int preloadToPosition) {
            this(preloadToPosition,false);
        }

        public void run() {
            if (bitmaps[preloadPosition] == null	|| bitmaps[preloadPosition].isRecycled()) {
                String[] proj = { MediaStore.Images.Media.DATA };
                String   query = MediaStore.Images.Media._ID + " = ?";
                Cursor cursor = app.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                        query, new String[] { bitmapIds[preloadPosition] }, null);
                if (cursor.moveToFirst()) {
                    String imagePath = cursor.getString(0);
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 1;
                    // First pass reads only the size into outWidth and outHeight without
                    // allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    int w = options.outWidth;
                    // This h is the image height and hides the Handler field within this method.
                    int h = options.outHeight;
                    int wi = (int)Math.floor(CORRECTION_FACTOR*screenW);
                    if( lowQ )
                        wi=(int)Math.floor(CORRECTION_FACTOR_LOW_QUALITY*screenW);
                    int hi = (int)Math.floor(CORRECTION_FACTOR*screenH);
                    if( lowQ )
                        hi=(int)Math.floor(CORRECTION_FACTOR_LOW_QUALITY*screenH);
                    int sampleSize;
                    // Images that already fit the target decode at full size; larger ones get the
                    // factor from Tools.calculateInSampleSize.
                    if (options.outWidth > wi || options.outHeight > hi) {
                        sampleSize = Tools.calculateInSampleSize(options, wi, hi);
                    } else {
                        sampleSize = 1;
                    }
                    // TWO_PAGES doubles the factor, so 2 becomes 4.
                    if(showMode == SHOW_MODE.TWO_PAGES)
                        sampleSize *= 2;
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                    // A recycled bitmap still in the slot is cleared before the new decode.
                    if( bitmaps[preloadPosition] != null ){
                        if( !bitmaps[preloadPosition].isRecycled() )
                            bitmaps[preloadPosition].recycle();
                        bitmaps[preloadPosition] = null;
                    }
                    Bitmap bitmap = null;
                    // Any exception, or running out of memory, raises inSampleSize by one and
                    // tries again, stopping once it reaches 100; a null decode ends the loop with
                    // no retry.
                    while (bitmap == null && options.inSampleSize < 100) {
                        try {
                            // EXIF is read on every attempt; an unreadable file throws here and
                            // goes through the same retry as an OutOfMemoryError.
                            ExifInterface exif = new ExifInterface(imagePath);
                            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                            int rotationInDegrees = exifToDegrees(rotation);
                            bitmap = BitmapFactory.decodeFile(imagePath, options );
                            if( bitmap == null ){
                                bitmaps[preloadPosition] = null;
                                break;
                            }
                            if (rotationInDegrees != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotationInDegrees);
                                // createBitmap with the matrix returns a rotated copy, so width
                                // and height swap for 90 and 270.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                        bitmap.getWidth(), bitmap.getHeight(),
                                        matrix, true);
                            }

                        } catch (Exception | OutOfMemoryError ex) {
                            options.inSampleSize++;
                            bitmap = null;
                        }
                    }
                    // The slot stays null after a failed decode, so a later getBitmap or preload
                    // tries again.
                    if( bitmap != null ){
                        bitmaps[preloadPosition] = bitmap;
                    }
                }
                cursor.close();
            }
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * Counts rows whose DATA path names an existing regular file, so stale MediaStore entries are
     * not counted; an empty albumPath gives 0. The result stays cached in count until setAlbumPath
     * resets it.
     */
    private int getAlbumImageCount()
    {
        if (count == -1) {
            count = 0;
            if (albumPath != null && !albumPath.equals("")) {
                int i = 0;
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor cursor = app.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                        MediaStore.Images.Media.DATA + " LIKE ?" + " AND "	+ MediaStore.Images.Media.DATA + " NOT LIKE ?",
                        new String[] { app.albums.getAlbumPath() + "/%",
                        app.albums.getAlbumPath() + "/%/%" }, app.QUERY_SORT_ORDER);
                boolean records = cursor.moveToFirst();
                while (records) {
                    File image = new File(cursor.getString(0));
                    if (image.exists() && image.isFile()) {
                        i++;
                    }
                    records = cursor.moveToNext();
                }
                cursor.close();
                count = i;
            }
        }
        return count;
    }

}
