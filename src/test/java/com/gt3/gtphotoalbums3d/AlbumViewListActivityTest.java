/*
 * Drives the album grid activity through Robolectric against a test media store. Tests cover grid
 * loading through the image cache, a reload that races the first load, opening photos and
 * slideshows, album info with rename and delete, and multi-select copy, move and delete into
 * another album. Also covered: importing through the folder browser and its file listing, and the
 * per-photo context menu for notes, info, sending, deleting, rotating and the pro-only items. Each
 * open selects the album first, because the activity takes its album from that selection and not
 * from the intent.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.MediaStoreProvider;

public class AlbumViewListActivityTest extends AlbumsTestCase {

    private AlbumViewListActivity open(File album) throws Exception {
        app.albums.selectAlbum(album.getPath());
        AlbumViewListActivity activity = Robolectric.buildActivity(AlbumViewListActivity.class).setup().get();
        settle();
        return activity;
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.grdImages);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The context menu is opened on the grid child at that position, then the chosen item is
     * handed straight to onContextItemSelected as a RoboMenuItem with that id.
     */
    private void contextItem(AlbumViewListActivity activity, int position, int item) throws Exception {
        GridView grid = grid(activity);
        assertTrue(grid.showContextMenuForChild(grid.getChildAt(position)));
        activity.onContextItemSelected(new RoboMenuItem(item));
        settle();
    }

    @Test
    public void gridShowsEachPhotoDecodedThroughTheCache() throws Exception {
        File trips = album("Trips", 3);
        GridView grid = grid(open(trips));

        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i).findViewById(R.id.imgView);
            assertTrue(cell.getDrawable() instanceof BitmapDrawable);
            // Each shown cell leaves its drawable in the memory cache, keyed by the photo's full
            // path.
            assertNotNull(app.imageCache.getBitmapFromMemCache(new File(trips, "p" + (i + 1) + ".jpg").getPath()));
        }
    }

    @Test
    public void aReloadWhileTheListStillLoadsKeepsTapsOnTheShownPhotos() throws Exception {
        File trips = album("Trips", 3);
        app.albums.selectAlbum(trips.getPath());
        // Reflection reaches the store's database so the test can hold it with a transaction.
        Field store = MediaStoreProvider.class.getDeclaredField("db");
        store.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) store.get(app.getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider());
        // The store is held, so the first load waits in its query until the reload has started.
        db.beginTransaction();
        AlbumViewListActivity activity = Robolectric.buildActivity(AlbumViewListActivity.class).setup().get();
        // Polls for up to 2000 × 5 ms, about 10 s, until some thread's stack shows it waiting for
        // a database connection, meaning the first load is stuck in its query.
        for (int i = 0; i < 2000 && Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getMethodName().contains("waitForConnection"))); i++) Thread.sleep(5);
        List<Runnable> queued = new ArrayList<>();
        // From here on, AsyncTask work is put in this list instead of running, so the reload's
        // task waits.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        shadowOf(activity).clickMenuItem(R.id.mnuReload);
        // Releasing the database lets the first load finish, and settle delivers its result.
        db.endTransaction();
        settle();
        // A photo goes between the first load's query and the reload's.
        app.albums.images.delete(app, "p1.jpg");
        // The list is copied so the queued tasks can run even if running them queues more.
        new ArrayList<>(queued).forEach(Runnable::run);
        settle();

        grid(activity).performItemClick(grid(activity).getChildAt(0), 0, 0);
        // The first cell must open p2, matching the reloaded list rather than the first load's
        // rows.
        assertEquals("p2.jpg", shadowOf(activity).getNextStartedActivity().getStringExtra("imageName"));
    }

    @Test
    public void tapOpensThePhotoAndSlideshowStartsOnTheFirst() throws Exception {
        AlbumViewListActivity activity = open(album("Trips", 3));
        grid(activity).performItemClick(grid(activity).getChildAt(1), 1, 0);
        Intent tap = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p2.jpg", tap.getStringExtra("imageName"));
        // The defaults given to getBooleanExtra are the opposite of the expected values, so a
        // missing extra fails the check.
        assertFalse(tap.getBooleanExtra("slideShow", true));

        shadowOf(activity).clickMenuItem(R.id.mnuSlideshow);
        Intent slideshow = shadowOf(activity).getNextStartedActivity();
        // The slideshow always starts on the first photo, whatever cell was tapped.
        assertEquals("p1.jpg", slideshow.getStringExtra("imageName"));
        assertTrue(slideshow.getBooleanExtra("slideShow", false));
    }

    @Test
    public void infoShowsTheAlbumAndRenamesIt() throws Exception {
        File trips = album("Trips", 3);
        AlbumViewListActivity activity = open(trips);
        shadowOf(activity).clickMenuItem(R.id.mnuInfo);
        AlertDialog info = latest();
        String shown = texts(shadowOf(info).getView());
        // The info view lists the album name, the pictures folder, the file count after two
        // spaces, and a size in KB.
        assertTrue(shown, shown.contains("Trips") && shown.contains(pictures.getPath()) && shown.contains("Number of files:  3"));
        assertTrue(shown, shown.contains(" KB"));

        click(info, DialogInterface.BUTTON_POSITIVE);
        AlertDialog rename = latest();
        ((EditText) shadowOf(rename).getView()).setText("Travels");
        click(rename, DialogInterface.BUTTON_POSITIVE);

        assertFalse(trips.exists());
        assertTrue(new File(pictures, "Travels/p1.jpg").isFile());
        assertEquals("Travels", activity.getSupportActionBar().getTitle());
        assertEquals(140, shadowOf(activity).getResultCode());
        // After renaming, the selected album path follows the new folder, and its count stays at
        // 3.
        assertEquals(new File(pictures, "Travels").getPath(), app.albums.getAlbumPath());
        assertEquals(3, app.albums.getNumberOfPictures());
    }

    @Test
    public void infoDeletesTheAlbum() throws Exception {
        File trips = album("Trips", 2);
        AlbumViewListActivity activity = open(trips);
        shadowOf(activity).clickMenuItem(R.id.mnuInfo);
        click(latest(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog question = latest();
        // The question is the av10 text, then the album name, then av11.
        assertEquals(app.getString(R.string.av10) + "Trips" + app.getString(R.string.av11), message(question));
        click(question, DialogInterface.BUTTON_POSITIVE);

        assertFalse(trips.exists());
        assertEquals(0, app.albums.getNumberOfPictures());
        // Deleting the whole album leaves zero photos, finishes with 130 and closes the activity.
        assertEquals(130, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copySelectedPutsFreeNamedCopiesInTheOtherAlbum() throws Exception {
        File other = album("Other", 1);
        File trips = album("Trips", 3);
        AlbumViewListActivity activity = open(trips);
        select(activity, 0, 1);
        shadowOf(activity).clickMenuItem(R.id.mnuMultiCopy);
        AlertDialog choice = latest();
        // Item 0 of the album choice is Other, the only other album.
        shadowOf(choice).clickOnItem(0);
        settle();

        assertTrue(message(latest()).startsWith("2 photo(s) copied"));
        // p1 already exists in Other, so its copy becomes _p1.jpg, while p2 keeps its name; the
        // sources stay in Trips.
        assertEquals(Arrays.asList("_p1.jpg", "p1.jpg", "p2.jpg"), Arrays.asList(sorted(other.list())));
        assertEquals(3, trips.list().length);
        // Other's tile now counts three photos.
        assertEquals("Other (3)", app.albums.getAlbumList(app).get(0).get("fullName"));
    }

    @Test
    public void moveSelectedTakesThePhotosToTheOtherAlbum() throws Exception {
        File other = album("Other", 1);
        File trips = album("Trips", 3);
        AlbumViewListActivity activity = open(trips);
        select(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.mnuMultiMove);
        shadowOf(latest()).clickOnItem(0);
        settle();

        assertTrue(message(latest()).startsWith("1 photo(s) moved"));
        assertTrue(new File(other, "p3.jpg").isFile());
        assertFalse(new File(trips, "p3.jpg").exists());
        // A moved photo leaves the grid, which shrinks to two cells.
        assertEquals(2, grid(activity).getAdapter().getCount());

        // The other album's folder is gone from storage while the store still lists it.
        for (File photo : other.listFiles()) photo.delete();
        assertTrue(other.delete());
        select(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.mnuMultiMove);
        shadowOf(latest()).clickOnItem(0);
        settle();
        // With the target folder gone, nothing is moved, the message says so, and the source file
        // stays.
        assertTrue(message(latest()).startsWith("0 photo(s) moved to new album!\nSome photos could not be moved!"));
        assertTrue(new File(trips, "p1.jpg").isFile());
    }

    @Test
    public void deleteSelectedRemovesThemAndNothingSelectedIsRefused() throws Exception {
        File trips = album("Trips", 3);
        AlbumViewListActivity activity = open(trips);
        // With multi-select switched on and nothing checked, copy, move and delete each show the
        // lv16 message instead of acting.
        for (int item : new int[] {R.id.mnuMultiCopy, R.id.mnuMultiMove, R.id.mnuMultiDelete}) {
            shadowOf(activity).clickMenuItem(R.id.mnuMultiselect);
            shadowOf(activity).clickMenuItem(item);
            assertEquals(app.getString(R.string.lv16), message(latest()));
        }

        select(activity, 0, 2);
        // checkList holds one flag per grid position, true for each selected cell.
        assertEquals(Arrays.asList(true, false, true), ((ImageViewListAdapter) grid(activity).getAdapter()).checkList);
        shadowOf(activity).clickMenuItem(R.id.mnuMultiDelete);
        click(latest(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(message(latest()).startsWith("2 photo(s) deleted"));
        // Only the unselected p2 is left on disk and in the grid.
        assertEquals(Arrays.asList("p2.jpg"), Arrays.asList(trips.list()));
        assertEquals(1, grid(activity).getAdapter().getCount());
    }

    @Test
    public void importBrowsesFoldersAndTakesOnlyItsPhotos() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File from = new File(root, "Downloads");
        photo(from, "a.jpg", 100, 80, 0xFF112233);
        photo(from, "b.png", 100, 80, 0xFF445566);
        assertTrue(new File(from, "notes.txt").createNewFile());
        AlbumViewListActivity activity = open(album("Trips", 1));

        shadowOf(activity).clickMenuItem(R.id.mnuImport);
        AlertDialog browser = latest();
        ListView list = (ListView) shadowOf(browser).getView();
        // The index of Downloads is taken from the same listing the browser shows.
        int downloads = Arrays.asList(activity.fileList(root.getCanonicalPath())).indexOf("Downloads");
        list.performItemClick(list.getAdapter().getView(downloads, null, list), downloads, 0);
        // Inside a folder the first entry is " .."; tapping it goes back up to the parent listing.
        assertEquals(" ..", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Downloads", list.getAdapter().getItem(downloads));
        list.performItemClick(list.getAdapter().getView(downloads, null, list), downloads, 0);
        // Files are listed after a three-space prefix, following " ..".
        assertEquals("   a.jpg", list.getAdapter().getItem(1));
        click(browser, DialogInterface.BUTTON_POSITIVE);

        // Only the two photos are imported; notes.txt is skipped.
        assertEquals(app.getString(R.string.lv11) + " 2 " + app.getString(R.string.lv12), message(latest()));
        assertEquals(Arrays.asList("a.jpg", "b.png", "p1.jpg"), Arrays.asList(sorted(new File(pictures, "Trips").list())));
        assertEquals(3, grid(activity).getAdapter().getCount());
    }

    @Test
    public void fileListPutsFoldersFirstAndHidesDotFiles() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "browse");
        assertTrue(new File(root, "zeta").mkdirs() && new File(root, "alpha").mkdirs() && new File(root, ".hidden").mkdirs());
        assertTrue(new File(root, "b.jpg").createNewFile() && new File(root, "a.jpg").createNewFile() && new File(root, ".nomedia").createNewFile());
        AlbumViewListActivity activity = open(album("Trips", 1));

        // " .." comes first, then folders by name, then files by name with the three-space prefix;
        // names starting with a dot are left out.
        assertEquals(Arrays.asList(" ..", "alpha", "zeta", "   a.jpg", "   b.jpg"), Arrays.asList(activity.fileList(root.getPath())));
        assertEquals(" ..", activity.fileList("/tmp")[0]);
        // The root has no parent entry.
        assertFalse(Arrays.asList(activity.fileList("/")).contains(" .."));
    }

    @Test
    public void contextNoteInfoSendAndDelete() throws Exception {
        File trips = album("Trips", 2);
        AlbumViewListActivity activity = open(trips);

        contextItem(activity, 0, R.id.mnuNote);
        AlertDialog note = latest();
        ((EditText) shadowOf(note).getView()).setText("Beach");
        click(note, DialogInterface.BUTTON_POSITIVE);
        // The note is stored against the photo's full path.
        assertEquals("Beach", app.albums.images.getImageDescription(new File(trips, "p1.jpg").getPath()));

        contextItem(activity, 1, R.id.mnuInfo);
        String info = texts(shadowOf(latest()).getView());
        // The info view shows the 140×90 size of the test photo and has camera and focal-length
        // labels.
        assertTrue(info, info.contains("File name: p2.jpg") && info.contains("Photo width: 140px") && info.contains("Photo height: 90px"));
        assertTrue(info, info.contains("Camera:") && info.contains("Focal Length:"));

        contextItem(activity, 1, R.id.mnuSend);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Send wraps an ACTION_SEND, carrying the file Uri as its stream, in a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(trips, "p2.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        contextItem(activity, 1, R.id.mnuDelete);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(trips, "p2.jpg").exists());
        assertEquals(1, grid(activity).getAdapter().getCount());
        // Deleting one of two photos keeps the activity open; deleting the last finishes it with
        // 130.
        assertFalse(activity.isFinishing());

        contextItem(activity, 0, R.id.mnuDelete);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(130, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contextRotateTurnsTheFile() throws Exception {
        File trips = album("Trips", 1);
        AlbumViewListActivity activity = open(trips);
        contextItem(activity, 0, R.id.mnuRotate);
        AlertDialog rotate = latest();
        // Child 1 of the rotate dialog's view is the rotate-left button.
        TextView left = (TextView) ((android.view.ViewGroup) shadowOf(rotate).getView()).getChildAt(1);
        assertEquals(app.getString(R.string.buttonRotateLeft), left.getText().toString());
        left.performClick();
        // Moving the main looper on by 100 ms runs the work posted by the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(trips, "p1.jpg").getPath(), size);
        assertEquals(90, size.outWidth);
        assertEquals(130, size.outHeight);
    }

    @Test
    public void effectsCropAndWallpaperAreProOnly() throws Exception {
        AlbumViewListActivity activity = open(album("Trips", 1));
        for (int item : new int[] {R.id.mnuFilters, R.id.mnuCrop, R.id.mnuSetWallpaper}) {
            // Clears the record of shown dialogs, so each pass reads only its own.
            ShadowAlertDialog.reset();
            contextItem(activity, 0, item);
            // Each of these items shows the pro-only message and starts no activity.
            assertTrue(message(latest()).endsWith(app.getString(R.string.gen_onlypro_content2)));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void switchAndSettingsFinishWithTheirResults() throws Exception {
        AlbumViewListActivity activity = open(album("Trips", 1));
        // In this view, switch finishes with 110 and the settings round trip finishes with 120.
        shadowOf(activity).clickMenuItem(R.id.mnuSwitch);
        assertEquals(110, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // The first activity has finished, so a new one is opened on the same folder.
        AlbumViewListActivity again = open(new File(pictures, "Trips"));
        settingsAndBack(again);
        assertEquals(120, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void copyImageFindsAFreeName() throws Exception {
        File trips = album("Trips", 1);
        File other = album("Other", 1);
        photo(other, "_p1.jpg", 50, 50, 0xFF000000);
        app.albums.selectAlbum(trips.getPath());
        // The source folder is given with a trailing slash and the file name separately; because
        // p1.jpg and _p1.jpg both exist in Other, the copy lands as __p1.jpg.
        assertTrue(app.albums.images.copyImage(app, trips.getPath() + "/", "p1.jpg", other.getPath()) > 0);
        assertTrue(new File(other, "__p1.jpg").isFile());
    }

    /**
     * Sorts in place and returns the same array, since File.list gives no guaranteed order.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
