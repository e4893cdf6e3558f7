/*
 * Exercises the album grid screen over albums written into a per-test media store. It covers tile
 * text and thumbnails, adding albums and copying into them, rescanning storage, settings, the
 * about dialog, tap and long press, and the screen started when the app is left. start() builds
 * the activity and settles, so the album load is finished before the grid is read. tileText()
 * builds a tile from the adapter and reads its label, the second child of the tile's
 * RelativeLayout. The tests expect that label as a name with a photo count, such as "Family (2)".
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

public class MainActivityTest extends AlbumsTestCase {

    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle() lets AsyncTasks started during setup end and post their results before the grid
        // is read.
        settle();
        return activity;
    }

    private static GridView grid(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.grdAlbums);
    }

    private static String tileText(GridView grid, int position) {
        // A fresh view from the adapter, so the text does not depend on which tiles the grid has
        // laid out.
        View tile = grid.getAdapter().getView(position, null, grid);
        return ((TextView) ((RelativeLayout) tile).getChildAt(1)).getText().toString();
    }

    @Test
    public void albumGridShowsEachFolderWithCountAndThumbnail() throws Exception {
        album("Family", 2);
        album("Holidays", 3);
        GridView grid = grid(start());

        // One tile per album folder, in name order.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Family (2)", tileText(grid, 0));
        assertEquals("Holidays (3)", tileText(grid, 1));
        for (int i = 0; i < 2; i++) {
            // Child 0 of a tile is its thumbnail; a positive bitmap width shows a picture was
            // loaded.
            ImageView thumbnail = (ImageView) ((RelativeLayout) grid.getAdapter().getView(i, null, grid)).getChildAt(0);
            assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() > 0);
        }
    }

    @Test
    public void aTileWhosePhotoCannotBeDecodedKeepsItsNameAndPath() throws Exception {
        File family = new File(pictures, "Family");
        File cut = photo(family, "p1.jpg", 160, 120, 0xFF3366CC);
        ExifInterface exif = new ExifInterface(cut.getPath());
        // An EXIF orientation tag is saved first, and the image data is then cut away below.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        byte[] jpeg = Files.readAllBytes(cut.toPath());
        // The search for the first 0xFF 0xC0 byte pair starts at offset 2, and only the bytes
        // before that pair are kept, so the photo cannot be decoded.
        int frame = 2;
        while (!(jpeg[frame] == (byte) 0xFF && jpeg[frame + 1] == (byte) 0xC0)) frame++;
        Files.write(cut.toPath(), Arrays.copyOf(jpeg, frame));
        scan(family);
        // A non-default thumbnail preference is set before the screen starts.
        app.prefs.edit().putString("albumsThumbnail", "1").commit();
        MainActivity activity = start();

        // The tile keeps its name and count although its photo fails, and tapping it still sends
        // the folder path.
        assertEquals("Family (1)", tileText(grid(activity), 0));
        grid(activity).performItemClick(null, 0, 0);
        assertEquals(family.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("albumPath"));
    }

    @Test
    public void emptyStoreShowsNoAlbumsNotice() throws Exception {
        GridView grid = grid(start());
        assertEquals(0, grid.getAdapter().getCount());
        // With no albums the grid is empty and the av5 toast shows.
        assertEquals(app.getString(R.string.av5), ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog addAlbum(MainActivity activity, String name) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.mnuAdd);
        AlertDialog dialog = latest();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Returns the newest dialog after OK, which is a refusal when the name already exists.
        return latest();
    }

    @Test
    public void addAlbumCreatesFolderWithPlaceholderAndRefusesAnExistingName() throws Exception {
        MainActivity activity = start();
        addAlbum(activity, "Trips");

        // The new empty folder gets a placeholder.png, which the tile counts as one photo.
        assertTrue(new File(pictures, "Trips/placeholder.png").isFile());
        assertEquals("Trips (1)", tileText(grid(activity), 0));

        AlertDialog refused = addAlbum(activity, "Trips");
        // A second album with the same name is refused with av8, and no tile is added.
        assertEquals(app.getString(R.string.av8), shadowOf(refused).getMessage());
        assertEquals(1, grid(activity).getAdapter().getCount());
    }

    @Test
    public void anAddedAlbumStaysOneTileOnceAPhotoIsCopiedIntoIt() throws Exception {
        album("Paris", 1);
        MainActivity activity = start();
        // Garden sorts before Paris, so Paris is at position 1 after the add.
        addAlbum(activity, "Garden");
        // With default settings a long press opens the list screen, which is then built from the
        // started intent.
        grid(activity).getOnItemLongClickListener().onItemLongClick(grid(activity), null, 1, 0);
        AlbumViewListActivity list = Robolectric.buildActivity(AlbumViewListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        // Selects photo 0 of Paris, copies it, and picks the first entry of the dialog's list.
        select(list, 0);
        shadowOf(list).clickMenuItem(R.id.mnuMultiCopy);
        shadowOf(latest()).clickOnItem(0);
        settle();

        // After the copy, Garden holds the placeholder and the photo and must still be one tile,
        // not two.
        shadowOf(activity).clickMenuItem(R.id.mnuReload);
        settle();
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertEquals("Garden (2)", tileText(grid(activity), 0));
        assertEquals("Paris (1)", tileText(grid(activity), 1));
    }

    @Test
    public void rescanFindsPhotosAddedToStorageAndReloadShowsThem() throws Exception {
        album("Family", 2);
        MainActivity activity = start();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The new photo is written but not scanned, so only the rescan can add it.
        photo(camera, "img1.jpg", 160, 120, 0xFF3366CC);

        shadowOf(activity).clickMenuItem(R.id.mnuRescan);
        assertEquals(app.getString(R.string.av13), shadowOf(latest()).getMessage());
        // Polls up to 1000 times at 10 ms for the store to reach 3 rows, Family's 2 plus the
        // camera photo. The grid stays at one tile until Reload.
        for (int i = 0; i < 1000 && rows() < 3; i++) Thread.sleep(10);
        assertEquals(1, grid(activity).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.mnuReload);
        settle();
        assertEquals(2, grid(activity).getAdapter().getCount());
        // Camera sorts before Family.
        assertEquals("Camera (1)", tileText(grid(activity), 0));
    }

    private int rows() {
        // Counts rows in the external images table; the cursor closes with the try block.
        try (android.database.Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void settingsKeepProColoursAtDefaultAndNewSortOrderRestartsTheScreen() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.mnuSettings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MainOptions.class.getName(), settings.getComponent().getClassName());

        MainOptions options = Robolectric.buildActivity(MainOptions.class, settings).setup().get();
        for (String key : new String[] {"generalBackground", "generalActionbar"}) {
            ((ListPreference) options.findPreference(key)).setValue("2");
            assertEquals("0", app.prefs.getString(key, null));
            assertTrue(shadowOf(latest()).getMessage().toString()
                    .endsWith(app.getString(R.string.gen_onlypro_content2)));
        }
        ((ListPreference) options.findPreference("generalSortOrder")).setValue("1");

        // Sort order 1 was chosen above; coming back from settings turns it into display name
        // descending and restarts the main screen.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(MediaStore.Images.Media.DISPLAY_NAME + " DESC", app.QUERY_SORT_ORDER);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsCreditsAndExitFinishes() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.mnuAbout);
        AlertDialog about = latest();
        // The about dialog's neutral button opens the credits.
        assertEquals(app.getString(R.string.about), shadowOf(about).getMessage());
        click(about, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.credits), shadowOf(latest()).getMessage());

        shadowOf(activity).clickMenuItem(R.id.mnuExit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOpens3DViewAndLongPressListViewSwappedBySetting() throws Exception {
        File family = album("Family", 2);
        MainActivity activity = start();
        GridView grid = grid(activity);

        // With default settings a tap opens the 3D view for that album's path.
        grid.performItemClick(null, 0, 0);
        Intent tap = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumView3DActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(family.getPath(), tap.getStringExtra("albumPath"));

        // A long press opens the list view and selects the album.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(AlbumViewListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(family.getPath(), app.albums.getAlbumPath());

        long down = SystemClock.uptimeMillis();
        // A real touch held for twice the long-press timeout fires the long press once. The up
        // must not add a tap, so no second activity starts.
        touch(activity, grid.getChildAt(0), MotionEvent.ACTION_DOWN, down, down, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2L * ViewConfiguration.getLongPressTimeout()));
        touch(activity, grid.getChildAt(0), MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlbumViewListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With generalSingleClick3D false, tap and long press swap screens.
        app.prefs.edit().putBoolean("generalSingleClick3D", false).commit();
        grid.performItemClick(null, 0, 0);
        assertEquals(AlbumViewListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertEquals(AlbumView3DActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheAppShowsPromotionOnOneStopInThree() throws Exception {
        // The controller is kept to cycle the activity's lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = controller.get();
        // Of three stop and restart cycles in this run, only the first starts OnStopActivity.
        for (int stop = 0; stop < 3; stop++) {
            controller.pause().stop();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (stop == 0) assertEquals(OnStopActivity.class.getName(), started.getComponent().getClassName());
            else assertNull(started);
            controller.restart().start().resume();
        }

        // When MainOptions is set up between pause and stop, the stop starts nothing.
        controller.pause();
        Robolectric.buildActivity(MainOptions.class).setup();
        controller.stop();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
