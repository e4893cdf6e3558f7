/*
 * The start: plays the phone and does no more. Given a folder whose subfolders hold photos
 * (-Dpictures=...), it registers the media store, copies each subfolder into the phone's Pictures
 * folder and scans it, launches the manifest's launcher activity as the launcher would, waits
 * until the albums have loaded, prints each album tile's text and writes a screenshot of the
 * screen to target/phone-albums.png. Run: mvn test -Dtest=Phone -Dpictures=/path/to/folders
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as one Robolectric test: the media store is filled and scanned before the app is launched,
 * then the main looper is idled in 20 ms steps, for at most 60 seconds of wall time, until the
 * first AdapterView found by a depth-first walk of the window has an adapter. One more idle runs
 * what is still queued before each tile's texts are gathered depth-first and the decor view is
 * drawn into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        File pictures = new File(System.getProperty("pictures", "pictures"));
        File[] folders = pictures.listFiles(File::isDirectory);
        if (folders == null) throw new IllegalArgumentException("no folder " + pictures + ": give -Dpictures=...");

        MediaStoreProvider.install();
        File albums = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        for (File folder : folders) {
            File album = new File(albums, folder.getName());
            album.mkdirs();
            for (File photo : folder.listFiles(File::isFile)) {
                Files.copy(photo.toPath(), new File(album, photo.getName()).toPath());
            }
            RuntimeEnvironment.getApplication().getContentResolver()
                    .call(MediaStore.AUTHORITY, "scan_file", album.getPath(), null);
        }

        Activity activity = launch();
        AdapterView<?> grid = find(activity.getWindow().getDecorView());
        for (long end = System.currentTimeMillis() + 60000; grid == null || grid.getAdapter() == null; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the albums did not load");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            grid = find(activity.getWindow().getDecorView());
        }
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            texts(grid.getAdapter().getView(i, null, grid), texts);
            System.out.println("album: " + String.join(" ", texts));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File out = new File("target/phone-albums.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** Starts the activity that the manifest offers the launcher, as the launcher would. */
    private static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        ActivityInfo info = found.get(0).activityInfo;
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }

    private static AdapterView<?> find(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
