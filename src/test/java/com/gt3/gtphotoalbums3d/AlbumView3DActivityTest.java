/*
 * Drives the page-curl album view through Robolectric: opening it with an album path and an
 * optional start index, then turning pages by swipes, opening photos by double taps and reading
 * back rendered pixels. Pages are checked by colour, since each test photo is one flat colour.
 * Menu tests assert the result code the activity finishes with, and the main screen reacts to the
 * go-to-last result. The page-mode preference, screen orientation, page colour and whether each
 * row's file exists all shape what the book shows.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class AlbumView3DActivityTest extends AlbumsTestCase {

    /** The colour of photo pN.jpg made by album(). */
    private static int colour(int n) {
        // n=2 gives 0x804020, so 0xFF804020; for n=4, 0x1008040 carries into bit 24, which the
        // alpha byte absorbs, leaving red at 0x00.
        return 0xFF000000 | (n * 0x402010);
    }

    private AlbumView3DActivity open(Intent intent) throws Exception {
        // Builds a fresh activity through create, start and resume with the given intent.
        AlbumView3DActivity activity = Robolectric.buildActivity(AlbumView3DActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private AlbumView3DActivity open(File album, String selectedImage) throws Exception {
        // selectedImage is a zero-based index as a string; without it the book opens on index 0.
        Intent intent = new Intent(app, AlbumView3DActivity.class).putExtra("albumPath", album.getPath());
        if (selectedImage != null) intent.putExtra("selectedImage", selectedImage);
        return open(intent);
    }

    private static CurlView curl(Activity activity) {
        return (CurlView) activity.findViewById(R.id.curlView);
    }

    private static Bitmap screen(Activity activity) {
        CurlView view = curl(activity);
        // The view is drawn into an offscreen ARGB_8888 bitmap so that single pixels can be read.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private static void assertColour(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16) and skips alpha; each channel may
        // differ by 12, so an expected 0x80 accepts 0x74 to 0x8C.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 12);
        }
    }

    /** A touch at x on the book sent through the activity's window. */
    private void touch(Activity activity, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and y stays at 200 for every touch.
        touch(activity, curl(activity), action, now, now, x, 200);
    }

    /** A swipe, then the clock passes while the page settles. */
    private void swipe(Activity activity, float fromX, float toX) throws Exception {
        touch(activity, MotionEvent.ACTION_DOWN, fromX);
        // A move halfway between the two ends makes the gesture a drag rather than a tap.
        touch(activity, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
        touch(activity, MotionEvent.ACTION_UP, toX);
        settle();
        SystemClock.sleep(1000);
    }

    private void taps(Activity activity, float x, int taps) {
        // The taps of one call share the same clock time, so two of them form a double tap.
        for (int tap = 0; tap < taps; tap++) {
            touch(activity, MotionEvent.ACTION_DOWN, x);
            touch(activity, MotionEvent.ACTION_UP, x);
        }
        // The second of waiting keeps this group from pairing with the next call's taps.
        SystemClock.sleep(1000);
    }

    @Test
    public void bookOpensOnTheFirstPhotoAndSwipesTurnPages() throws Exception {
        // Mode "1" forces one page; a swipe from right to left turns forward and the reverse turns
        // back.
        app.prefs.edit().putString("3dviewMode", "1").commit();
        AlbumView3DActivity activity = open(album("Trips", 3), null);
        CurlView view = curl(activity);
        assertEquals(0, view.getCurrentIndex());
        assertEquals("Trips", activity.getSupportActionBar().getTitle());
        assertColour(colour(1), screen(activity).getPixel(view.getWidth() / 2, view.getHeight() / 2));

        swipe(activity, 250, 50);
        assertEquals(1, view.getCurrentIndex());
        assertColour(colour(2), screen(activity).getPixel(view.getWidth() / 2, view.getHeight() / 2));
        swipe(activity, 50, 250);
        assertEquals(0, view.getCurrentIndex());
    }

    @Test
    public void twoPageModeShowsThePhotoBeforeOnTheLeft() throws Exception {
        // Mode "2" shows two pages; start index 2 puts p3 on the right and the photo before it,
        // p2, on the left.
        app.prefs.edit().putString("3dviewMode", "2").commit();
        AlbumView3DActivity activity = open(album("Trips", 4), "2");
        CurlView view = curl(activity);
        assertEquals(ImageItem3D.SHOW_MODE.TWO_PAGES, app.albums.images3D.showMode);
        Bitmap shown = screen(activity);
        assertColour(colour(2), shown.getPixel(view.getWidth() / 4, view.getHeight() / 2));
        assertColour(colour(3), shown.getPixel(view.getWidth() * 3 / 4, view.getHeight() / 2));

        swipe(activity, 250, 50);
        // A forward turn in two-page mode moves two indices, from 2 to 4, leaving p4 on the left.
        assertEquals(4, view.getCurrentIndex());
        assertColour(colour(4), screen(activity).getPixel(view.getWidth() / 4, view.getHeight() / 2));
    }

    @Test
    public void modeByOrientationTakesTwoPagesInLandscape() throws Exception {
        File trips = album("Trips", 2);
        open(trips, null);
        assertEquals(ImageItem3D.SHOW_MODE.ONE_PAGE, app.albums.images3D.showMode);
        // The new qualifier only applies to activities built afterwards, hence the second open.
        RuntimeEnvironment.setQualifiers("+land");
        open(trips, null);
        assertEquals(ImageItem3D.SHOW_MODE.TWO_PAGES, app.albums.images3D.showMode);
    }

    @Test
    public void pagesTakeTheChosenColourAndFitThePhotoInADarkBorder() throws Exception {
        app.prefs.edit().putString("3dviewPageColor", "2").commit();
        File trips = album("Trips", 2);
        AlbumView3DActivity activity = open(trips, null);
        PageProvider provider = new PageProvider(activity);
        // Entry 2 of the colour array matches the preference value "2".
        int chosen = app.getResources().getIntArray(R.array.tdviewPageColor_hex)[2];

        // A tall page and a wide page make the photo fit by width in one and by height in the
        // other.
        for (int[] size : new int[][] {{200, 400}, {600, 120}}) {
            CurlPage page = new CurlPage();
            provider.updatePage(page, size[0], size[1], 1, false);
            assertEquals(chosen, page.colorFront);
            assertEquals(chosen, page.colorBack);
            Bitmap texture = page.textureFront;
            // The box of all non-white pixels covers the border and the photo; its starting values
            // are the opposite extremes, so any hit narrows them.
            int left = texture.getWidth(), right = 0, top = texture.getHeight(), bottom = 0;
            for (int x = 0; x < texture.getWidth(); x++) {
                for (int y = 0; y < texture.getHeight(); y++) {
                    if ((texture.getPixel(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                        left = Math.min(left, x); right = Math.max(right, x);
                        top = Math.min(top, y); bottom = Math.max(bottom, y);
                    }
                }
            }
            // The leftmost edge of the box at mid-height is the dark border.
            assertColour(0xFF222222, texture.getPixel(left, (top + bottom) / 2));
            assertColour(colour(2), texture.getPixel((left + right) / 2, (top + bottom) / 2));
            // The box keeps the 140×90 shape of the photo, about 1.556, within 0.05.
            assertEquals(140.0 / 90.0, (right - left - 1.0) / (bottom - top - 1.0), 0.05);
        }
    }

    @Test
    public void doubleTapOpensThatPagesPhotoAndASingleTapNothing() throws Exception {
        app.prefs.edit().putString("3dviewMode", "2").commit();
        File trips = album("Trips", 4);
        AlbumView3DActivity activity = open(trips, "2");
        // Lets a second pass after opening, before the first tap.
        SystemClock.sleep(1000);
        int width = curl(activity).getWidth();

        // Two single taps, each followed by a second of waiting, must not open anything.
        taps(activity, width / 4f, 1);
        taps(activity, width / 4f, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A double tap on the left quarter opens the left page's photo, p2, as an ACTION_VIEW with
        // its file Uri.
        taps(activity, width / 4f, 2);
        Intent left = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), left.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, left.getAction());
        assertEquals(Uri.fromFile(new File(trips, "p2.jpg")), left.getData());

        taps(activity, width * 3 / 4f, 2);
        assertEquals(Uri.fromFile(new File(trips, "p3.jpg")), shadowOf(activity).getNextStartedActivity().getData());
        // Opening photos doesn't turn the page, so the index stays at 2.
        assertEquals(2, curl(activity).getCurrentIndex());
    }

    @Test
    public void infoRenamesAndDeletesTheAlbum() throws Exception {
        File trips = album("Trips", 2);
        AlbumView3DActivity activity = open(trips, null);
        // The info dialog's positive button leads to renaming, which finishes with 140 and moves
        // the folder's files; its neutral button leads to a delete question, whose confirmation
        // finishes with 130.
        shadowOf(activity).clickMenuItem(R.id.mnuInfo);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog rename = latest();
        ((EditText) shadowOf(rename).getView()).setText("Travels");
        click(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Travels", activity.getSupportActionBar().getTitle());
        assertEquals(140, shadowOf(activity).getResultCode());
        assertTrue(new File(pictures, "Travels/p2.jpg").isFile());

        shadowOf(activity).clickMenuItem(R.id.mnuInfo);
        click(latest(), DialogInterface.BUTTON_NEUTRAL);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(pictures, "Travels").exists());
        assertEquals(130, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchGoToLastAndSettingsFinishWithTheirResults() throws Exception {
        File trips = album("Trips", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ((GridView) main.findViewById(R.id.grdAlbums)).performItemClick(null, 0, 0);
        Intent book = shadowOf(main).getNextStartedActivity();

        AlbumView3DActivity activity = open(book);
        shadowOf(activity).clickMenuItem(R.id.mnuGotoLast);
        assertEquals(150, shadowOf(activity).getResultCode());
        // Given 150, the main screen reopens the book at index "2", the last of three photos.
        shadowOf(main).receiveResult(book, 150, null);
        Intent last = shadowOf(main).getNextStartedActivity();
        assertEquals("2", last.getStringExtra("selectedImage"));
        assertEquals(2, curl(open(last)).getCurrentIndex());

        AlbumView3DActivity again = open(trips, null);
        // In this view, switch finishes with 120 and the settings round trip finishes with 110.
        shadowOf(again).clickMenuItem(R.id.mnuSwitch);
        assertEquals(120, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());

        AlbumView3DActivity third = open(trips, null);
        settingsAndBack(third);
        assertEquals(110, shadowOf(third).getResultCode());
        assertTrue(third.isFinishing());
    }

    @Test
    public void rowsWhoseFileIsGoneAreSkipped() throws Exception {
        File trips = album("Trips", 3);
        assertTrue(new File(trips, "p2.jpg").delete());
        // A row whose file was deleted is dropped, so two rows remain and index 1 holds p3.
        app.albums.selectAlbum(trips.getPath(), true);
        assertEquals(2, app.albums.images3D.getCount());
        assertEquals(new File(trips, "p3.jpg").getPath(), app.albums.images3D.getImageName(1));
    }
}
