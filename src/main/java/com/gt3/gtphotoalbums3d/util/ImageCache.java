/*
 * Keeps decoded thumbnails in two tiers: an LruCache of drawables sized in kilobytes, and a
 * DiskLruCache that holds each bitmap as a JPEG under the MD5 of its path. One instance serves the
 * process, and the params of the first getInstance call build it. initDiskCache must run before
 * the disk tier answers; until then disk reads return null and addBitmapToCache fills memory only.
 * addBitmapToCache writes both tiers, while each getter reads just one, so the caller picks the
 * lookup order.
 */
package com.gt3.gtphotoalbums3d.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The thumbnail cache of the process: a memory cache of drawables and a disk cache of bitmaps,
 * both keyed by the image's file path. The worker tasks call it from background threads.
 */
public class ImageCache {

    /**
     * Cap of 10 MiB (10,485,760 bytes), past which DiskLruCache evicts its least recently used
     * entries.
     */
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Params passed to later getInstance calls are ignored once this is set.
     */
    private static ImageCache instance;

    private final ImageCacheParams params;
    /**
     * Guards the diskCache field and every disk read or write; the memory LruCache needs no outer
     * lock because its own methods are synchronized.
     */
    private final Object diskCacheLock = new Object();
    /**
     * Null when memoryCacheEnabled was false at construction.
     */
    private LruCache<String, BitmapDrawable> memoryCache;
    /**
     * Null until initDiskCache succeeds, and again if opening fails.
     */
    private DiskLruCache diskCache;

    public static class ImageCacheParams {
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;
        /**
         * Unit is KB, matching what sizeOf returns; the default is 4 MiB.
         */
        private int memCacheSizeKb = 4 * 1024;
        private final File diskCacheDir;

        public ImageCacheParams(Context context, String uniqueName) {
            // The folder is only created later, by initDiskCache.
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * The memory cache takes this share of the VM's maximum memory, 0.20f being a fifth.
         */
        public void setMemCacheSizePercent(float percent) {
            // Must run before the first getInstance call to matter; with a 256 MiB max heap, 0.20f
            // gives 268,435,456 × 0.2 / 1024 ≈ 52429 KB.
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    public static synchronized ImageCache getInstance(ImageCacheParams cacheParams) {
        if (instance == null) {
            instance = new ImageCache(cacheParams);
        }
        return instance;
    }

    private ImageCache(ImageCacheParams cacheParams) {
        params = cacheParams;
        if (params.memoryCacheEnabled) {
            memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSizeKb) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // A 100×80 ARGB_8888 bitmap is 32,000 bytes, so 31 KB; the floor of 1 keeps
                    // bitmaps under 1 KB from costing nothing.
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }
            };
        }
    }

    /**
     * Does nothing when the cache is already open; reopens it if it was closed.
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            if (params.diskCacheEnabled && (diskCache == null || diskCache.isClosed())) {
                try {
                    params.diskCacheDir.mkdirs();
                    // One value per entry, which is why reads and writes use index 0.
                    diskCache = DiskLruCache.open(params.diskCacheDir, 1, 1, DISK_CACHE_SIZE);
                } catch (IOException e) {
                    // An open failure leaves the disk tier off, and the rest of the cache works
                    // from memory alone.
                    diskCache = null;
                }
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        return memoryCache == null ? null : memoryCache.get(data);
    }

    /**
     * decodeStream yields null for bytes it can't decode, and the snapshot is closed even if
     * decoding throws.
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        synchronized (diskCacheLock) {
            if (diskCache == null) return null;
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(hashKey(data));
                if (snapshot == null) return null;
                InputStream in = snapshot.getInputStream(0);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    snapshot.close();
                }
            } catch (IOException e) {
                return null;
            }
        }
    }

    public void addBitmapToCache(String data, BitmapDrawable value) {
        if (data == null || value == null) return;
        if (memoryCache != null) {
            memoryCache.put(data, value);
        }
        synchronized (diskCacheLock) {
            if (diskCache == null) return;
            String key = hashKey(data);
            try {
                // An entry already on disk is left as it is, so each path is written there once.
                DiskLruCache.Snapshot snapshot = diskCache.get(key);
                if (snapshot != null) {
                    snapshot.close();
                    return;
                }
                DiskLruCache.Editor editor = diskCache.edit(key);
                // DiskLruCache returns null while another edit of the same key is open.
                if (editor == null) return;
                OutputStream out = editor.newOutputStream(0);
                try {
                    // JPEG at quality 90, so the copy read back from disk has no alpha.
                    value.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                // commit publishes the entry only after the stream is closed; flush writes the
                // journal.
                editor.commit();
                diskCache.flush();
            } catch (IOException e) {
                // a thumbnail that is not stored is decoded again next time
            }
        }
    }

    /**
     * Disk cache keys allow only [a-z0-9_-], so the file path is stored under its MD5 in hex.
     */
    private static String hashKey(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros that BigInteger drops, so every key is 32 characters;
            // signum 1 keeps the number positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
