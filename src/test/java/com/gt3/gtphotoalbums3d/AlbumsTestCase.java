package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.gt3.gtphotoalbums3d.util.ImageCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import phone.MediaStoreProvider;

/**
 * The phone for each test: a new media store, AsyncTasks on a real background thread that
 * settle() waits for, and the app's singletons reset after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlbumsTestCase {

    /**
     * One thread for every AsyncTask, so background tasks run one at a time in the order they were
     * queued. It is static, so it is shared by all tests in the JVM.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Counts AsyncTasks queued but not yet finished. settle() waits for this to reach zero.
     */
    private static final AtomicInteger running = new AtomicInteger();

    protected GTPhotoAlbums3DApplication app;
    protected File pictures;

    @Before
    public void startPhone() {
        app = (GTPhotoAlbums3DApplication) RuntimeEnvironment.getApplication();
        MediaStoreProvider.install();
        pictures = new File(app.DEFAULT_ALBUMS_PATH);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is handed to the thread, so settle() never sees zero while a
            // task is queued but not started.
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws still lets settle() end
                    // instead of waiting out its cap.
                    running.decrementAndGet();
                }
            });
        });
    }

    @After
    public void resetSingletons() throws Exception {
        // Lets this test's tasks finish first, so none of them still runs after the instances are
        // cleared.
        settle();
        // Each class needs a static field named exactly "instance". Otherwise getDeclaredField
        // throws and teardown fails.
        for (Class<?> c : new Class<?>[] {AlbumItem.class, ImageItem.class, ImageItem3D.class, PageProvider.class, ImageCache.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        GTPhotoAlbums3DApplication.activityPaused();
    }

    /** Runs the main looper until no AsyncTask runs and nothing is due on it. */
    protected void settle() throws InterruptedException {
        // A 30-second cap. After it settle() returns even with work left, so a stuck task fails an
        // assertion instead of hanging the run.
        long end = System.nanoTime() + 30_000_000_000L;
        do {
            // Running the looper can deliver task results that queue further tasks, so the loop
            // repeats until both are quiet.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while ((running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.nanoTime() < end);
    }

    /** A photo of one colour, written as a JPEG. */
    protected File photo(File folder, String name, int width, int height, int color) throws Exception {
        folder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An album folder under the Pictures folder with photos p1.jpg to pN.jpg, scanned. */
    protected File album(String name, int photos) throws Exception {
        File folder = new File(pictures, name);
        // Photo N is 120 + 10 * N pixels wide and 90 high, e.g. p1 130x90 and p3 150x90. The alpha
        // byte is forced opaque.
        for (int i = 1; i <= photos; i++) photo(folder, "p" + i + ".jpg", 120 + 10 * i, 90, 0xFF000000 | (i * 0x402010));
        scan(folder);
        return folder;
    }

    /** A touch at (x, y) on the view, sent through the activity's window as on a phone. */
    protected static void touch(Activity activity, View view, int action, long downTime, long time, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the view's offset, so x and y are relative to the view.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, at[0] + x, at[1] + y, 0));
    }

    /** Turns on the list view's multiselect and taps the photos at those positions. */
    protected void select(AlbumViewListActivity activity, int... positions) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.mnuMultiselect);
        GridView grid = (GridView) activity.findViewById(R.id.grdImages);
        for (int position : positions) grid.performItemClick(grid.getChildAt(position), position, 0);
        settle();
    }

    /** The texts of a view and the views inside it, each followed by a space. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    protected static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        settle();
    }

    /** Chooses Settings, checks that MainOptions opens for a result, and comes back from it. */
    protected void settingsAndBack(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.mnuSettings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MainOptions.class.getName(), settings.getComponent().getClassName());
        // The result comes back as cancelled with no data.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    }

    protected void scan(File path) {
        app.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", path.getPath(), null);
    }
}
