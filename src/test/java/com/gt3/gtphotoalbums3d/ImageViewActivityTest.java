/*
 * Drives the single-photo screen through touches, menu items and dialogs over photos written to a
 * per-test media store. It checks which file is current, what the action bar title and toasts say,
 * and what the files on disk become. start() selects the album and builds the activity from an
 * intent carrying imageName and slideShow. advance() then lets simulated time run a frame at a
 * time, so loads and slideshow timers fire. fling() and width() act on the shown ImageViewTouch,
 * which is the first child of llContent. Some tests change preferences and call app.setSortOrder()
 * before opening the screen again.
 */
package com.gt3.gtphotoalbums3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class ImageViewActivityTest extends AlbumsTestCase {

    /**
     * Returns only the activity; use start() when the test must later drive its lifecycle.
     */
    private ImageViewActivity open(File album, String name, boolean slideShow) throws Exception {
        return start(album, name, slideShow).get();
    }

    private ActivityController<ImageViewActivity> start(File album, String name, boolean slideShow) throws Exception {
        // The intent carries only the file name, so the folder comes from the album selected here
        // first.
        app.albums.selectAlbum(album.getPath());
        Intent intent = new Intent(app, ImageViewActivity.class).putExtra("imageName", name).putExtra("slideShow", slideShow);
        ActivityController<ImageViewActivity> controller = Robolectric.buildActivity(ImageViewActivity.class, intent).setup();
        // About a second of frames lets the photo load before the test reads the screen.
        advance(1000);
        return controller;
    }

    /** Lets time pass on the main looper a frame at a time, AsyncTasks ending on the way. */
    private void advance(long millis) throws Exception {
        // Steps of 16 ms continue while t is below millis, so the total rounds up to a whole
        // frame: advance(1000) runs 63 frames, 1008 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // settle() after each frame lets AsyncTasks started in that frame finish and post back
            // before the next frame.
            settle();
        }
    }

    private static ImageViewTouch shown(ImageViewActivity activity) {
        return (ImageViewTouch) ((LinearLayout) activity.findViewById(R.id.llContent)).getChildAt(0);
    }

    /** The shown photo's width; album() makes photos pN.jpg 120 + 10 * N pixels wide. */
    private static int width(ImageViewActivity activity) {
        return shown(activity).getDrawable().getIntrinsicWidth();
    }

    /** A fling on the photo sent through the activity's window. */
    private void fling(ImageViewActivity activity, float fromX, float toX) throws Exception {
        ImageViewTouch view = shown(activity);
        // All three events share one down time, so the window sees them as one gesture.
        long down = SystemClock.uptimeMillis();
        touch(activity, view, MotionEvent.ACTION_DOWN, down, down, fromX, 100);
        // One midway move and an up 20 ms after the down make a fast horizontal swipe at a fixed
        // height of 100.
        touch(activity, view, MotionEvent.ACTION_MOVE, down, down + 10, (fromX + toX) / 2, 100);
        touch(activity, view, MotionEvent.ACTION_UP, down, down + 20, toX, 100);
        // The second of frames lets the next photo load and any toast appear.
        advance(1000);
    }

    @Test
    public void opensOnThePhotoFittedAndFlingsWrapAround() throws Exception {
        File trips = new File(pictures, "Trips");
        photo(trips, "p1.jpg", 400, 300, 0xFF336699);
        photo(trips, "p2.jpg", 300, 400, 0xFF993366);
        photo(trips, "p3.jpg", 800, 600, 0xFF669933);
        scan(trips);
        // p3 is the last of the three by name, which sets up the wrap-around below.
        ImageViewActivity activity = open(trips, "p3.jpg", false);
        assertEquals("p3.jpg", activity.getSupportActionBar().getTitle());
        // At scale 1 the drawn rect of the 800 by 600 photo is as wide as the view, so the photo
        // is fitted to the view's width.
        assertEquals(1f, shown(activity).getScale(), 0.01f);
        assertEquals(shown(activity).getWidth(), shown(activity).getBitmapRect().width(), 1f);

        // A right-to-left fling on the last photo wraps to the first, and that wrap shows the iv3
        // toast.
        fling(activity, 300, 20);
        assertEquals("p1.jpg", app.albums.images.getCurrentImageName());
        assertEquals("p1.jpg", activity.getSupportActionBar().getTitle());
        assertEquals(400, width(activity));
        assertEquals(app.getString(R.string.iv3), ShadowToast.getTextOfLatestToast());

        // Left-to-right from the first photo wraps back to the last with the iv2 toast. The next
        // fling steps back normally to p2, which is 300 pixels wide.
        fling(activity, 20, 300);
        assertEquals("p3.jpg", activity.getSupportActionBar().getTitle());
        assertEquals(app.getString(R.string.iv2), ShadowToast.getTextOfLatestToast());
        fling(activity, 20, 300);
        assertEquals("p2.jpg", activity.getSupportActionBar().getTitle());
        assertEquals(300, width(activity));
    }

    @Test
    public void actionBarStartsHiddenUnlessTheSettingIsOff() throws Exception {
        File trips = album("Trips", 1);
        // With default preferences the bar is hidden on opening; writing false to
        // imageviewShowActionbar makes the next opening show it.
        assertFalse(open(trips, "p1.jpg", false).getSupportActionBar().isShowing());
        app.prefs.edit().putBoolean("imageviewShowActionbar", false).commit();
        assertTrue(open(trips, "p1.jpg", false).getSupportActionBar().isShowing());
    }

    @Test
    public void noteShowsAsToastWhenNotesAreOn() throws Exception {
        File trips = album("Trips", 2);
        // Notes are keyed by full file path, so the same path reads the note back below.
        app.albums.images.setImageDescription(new File(trips, "p2.jpg").getPath(), "Sunset");
        ImageViewActivity activity = open(trips, "p2.jpg", false);
        assertEquals("Sunset", ShadowToast.getTextOfLatestToast());
        assertEquals("Sunset", app.albums.images.getCurrentImageDescription());
        // A left-to-right fling moves back to p1, whose missing note reads as an empty string, not
        // null; flinging back restores Sunset.
        fling(activity, 20, 300);
        assertEquals("", app.albums.images.getCurrentImageDescription());
        fling(activity, 300, 20);
        assertEquals("Sunset", app.albums.images.getCurrentImageDescription());

        // Cleared so the null check below sees only toasts from the next opening.
        ShadowToast.reset();
        app.prefs.edit().putBoolean("imageviewShowNotes", false).commit();
        app.setSortOrder();
        open(trips, "p2.jpg", false);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slideshowAdvancesEachDurationUntilStopped() throws Exception {
        File trips = album("Trips", 3);
        // The duration preference is stored as a string.
        app.prefs.edit().putString("imageviewSlideshowDuration", "1").commit();
        app.setSortOrder();
        ImageViewActivity activity = open(trips, "p1.jpg", false);
        shadowOf(activity).clickMenuItem(R.id.mnuSlideshow);
        // advance(9000) runs 563 frames, about 9 s, and the photo must not have moved yet. Two
        // more seconds bring exactly one step, to p2.
        advance(9000);
        assertEquals("p1.jpg", app.albums.images.getCurrentImageName());
        advance(2000);
        assertEquals("p2.jpg", app.albums.images.getCurrentImageName());
        // The same menu item toggles the slideshow off, so 12 more seconds leave p2 in place.
        shadowOf(activity).clickMenuItem(R.id.mnuSlideshow);
        advance(12000);
        assertEquals("p2.jpg", app.albums.images.getCurrentImageName());

        // Opening with the slideShow extra set to true starts the slideshow without the menu item.
        open(trips, "p1.jpg", true);
        advance(10000);
        assertEquals("p2.jpg", app.albums.images.getCurrentImageName());
    }

    @Test
    public void slideshowKeepsOneStepAfterADeleteAndEndsWithItsScreen() throws Exception {
        File trips = album("Trips", 4);
        app.prefs.edit().putString("imageviewSlideshowDuration", "1").commit();
        app.setSortOrder();
        // The controller is kept so the screen can be torn down later in the test.
        ActivityController<ImageViewActivity> shown = start(trips, "p1.jpg", true);
        shadowOf(shown.get()).clickMenuItem(R.id.mnuDelete);
        // Deleting the current p1 during the slideshow shows p2 at once.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("p2.jpg", app.albums.images.getCurrentImageName());
        // After 11 s only one step has happened, to p3, so the delete added no step of its own.
        advance(11000);
        assertEquals("p3.jpg", app.albums.images.getCurrentImageName());

        shadowOf(shown.get()).clickMenuItem(R.id.mnuExit);
        // Once this screen is destroyed, a newly opened screen without the slideShow extra must
        // stay on p2 for 12 s.
        shown.pause().stop().destroy();
        open(trips, "p2.jpg", false);
        advance(12000);
        assertEquals("p2.jpg", app.albums.images.getCurrentImageName());
    }

    @Test
    public void infoNotesAndRotate() throws Exception {
        File trips = album("Trips", 2);
        ImageViewActivity activity = open(trips, "p1.jpg", false);
        shadowOf(activity).clickMenuItem(R.id.mnuInfo);
        // The info text is gathered from every TextView in the dialog; p1 is 130 pixels wide as
        // album() writes it.
        String info = texts(shadowOf(latest()).getView());
        assertTrue(info, info.contains("File name: p1.jpg") && info.contains("Photo width: 130px") && info.contains("Date and time:"));

        shadowOf(activity).clickMenuItem(R.id.mnuNotes);
        AlertDialog notes = latest();
        ((EditText) shadowOf(notes).getView()).setText("Harbour");
        click(notes, DialogInterface.BUTTON_POSITIVE);
        // The OK button saves the note under the photo's full path.
        assertEquals("Harbour", app.albums.images.getImageDescription(new File(trips, "p1.jpg").getPath()));

        shadowOf(activity).clickMenuItem(R.id.mnuRotate);
        ((ViewGroup) shadowOf(latest()).getView()).getChildAt(2).performClick();
        advance(1000);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(trips, "p1.jpg").getPath(), size);
        // Only the bounds are decoded: the 130 by 90 photo is now 90 by 130, and the shown
        // drawable follows.
        assertEquals(90, size.outWidth);
        assertEquals(130, size.outHeight);
        assertEquals(90, width(activity));
    }

    @Test
    public void deleteShowsTheFirstPhotoLeftAndTheLastFinishes() throws Exception {
        File trips = album("Trips", 2);
        // p2 is the last photo, so the delete below must fall back to p1.
        ImageViewActivity activity = open(trips, "p2.jpg", false);
        shadowOf(activity).clickMenuItem(R.id.mnuDelete);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(trips, "p2.jpg").exists());
        assertEquals("p1.jpg", app.albums.images.getCurrentImageName());
        assertEquals(130, width(activity));

        // Deleting the only photo left finishes the screen with result code 130.
        shadowOf(activity).clickMenuItem(R.id.mnuDelete);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(trips, "p1.jpg").exists());
        assertEquals(130, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendExitAndSettings() throws Exception {
        File trips = album("Trips", 2);
        ImageViewActivity activity = open(trips, "p2.jpg", false);
        shadowOf(activity).clickMenuItem(R.id.mnuSend);
        // The send item starts a chooser that wraps an ACTION_SEND intent whose stream is the
        // shown photo's file URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(trips, "p2.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Coming back from settings makes the screen start itself again on the same photo and
        // finish.
        settingsAndBack(activity);
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("p2.jpg", reopened.getStringExtra("imageName"));
        assertTrue(activity.isFinishing());

        ImageViewActivity again = open(trips, "p1.jpg", false);
        shadowOf(again).clickMenuItem(R.id.mnuExit);
        // Exit finishes the screen with result code -10.
        assertEquals(-10, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void effectsCropAndWallpaperAreProOnly() throws Exception {
        ImageViewActivity activity = open(album("Trips", 1), "p1.jpg", false);
        for (int item : new int[] {R.id.mnuFilters, R.id.mnuCrop, R.id.mnuSetWallpaper}) {
            // Reset so latest() returns the dialog from this item and not one from an earlier
            // round.
            ShadowAlertDialog.reset();
            shadowOf(activity).clickMenuItem(item);
            assertTrue(shadowOf(latest()).getMessage().toString().endsWith(app.getString(R.string.gen_onlypro_content2)));
            // None of the three items starts another activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void viewIntentOpensThePhotoInItsFolder() throws Exception {
        File trips = album("Trips", 3);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(trips, "p2.jpg")));
        // Built from an ACTION_VIEW intent with a file URI and no album selected first.
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
        advance(1000);
        // The album becomes the photo's folder, compared in canonical form; p2 is 140 pixels wide.
        assertEquals(trips.getCanonicalPath(), app.albums.getAlbumPath());
        assertEquals("p2.jpg", activity.getSupportActionBar().getTitle());
        assertEquals(140, width(activity));
    }
}
