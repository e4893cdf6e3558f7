/*
 * Checks that a thumbnail added to the app's image cache outlives the cache singleton. After the
 * static instance is cleared and a new cache is built with its disk cache opened, the memory cache
 * misses. The disk cache still returns a bitmap of the same size and red level, and a path never
 * added returns null.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.gt3.gtphotoalbums3d.util.ImageCache;

import org.junit.Test;

import java.lang.reflect.Field;

public class ImageCacheTest extends AlbumsTestCase {

    @Test
    public void addedBitmapIsReadBackFromDiskAfterARestart() throws Exception {
        String path = "/storage/Pictures/Trips/p 1.JPG";
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC2200);
        app.imageCache.addBitmapToCache(path, new BitmapDrawable(app.getResources(), bitmap));
        assertSame(bitmap, app.imageCache.getBitmapFromMemCache(path).getBitmap());

        Field instance = ImageCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ImageCache restarted = ImageCache.getInstance(new ImageCache.ImageCacheParams(app, "thumbnails"));
        restarted.initDiskCache();

        assertNull(restarted.getBitmapFromMemCache(path));
        Bitmap read = restarted.getBitmapFromDiskCache(path);
        assertEquals(40, read.getWidth());
        assertEquals(30, read.getHeight());
        // The red channel is compared to 0xCC within 8, not exactly.
        assertEquals(0xCC, (read.getPixel(20, 15) >> 16) & 0xFF, 8);
        assertNull(restarted.getBitmapFromDiskCache("/storage/Pictures/Trips/p2.jpg"));
    }
}
