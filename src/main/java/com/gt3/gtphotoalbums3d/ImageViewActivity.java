/*
 * Shows one album image full screen, lets the user fling between neighbouring images, run a timed
 * slideshow and act on the current image from the menu. onCreate resolves the image name from a
 * VIEW intent, the extras or the retained configuration string. FirstImageWorker then selects that
 * name in app.albums.images on a background thread and shows a first bitmap, and FirstImageReload
 * swaps in the bitmap fetched with the true flag after ANIMATION_TIME. Touches go through
 * onImageTouch to a GestureDetector whose flings call switchImage, which swaps in a new
 * ImageViewTouch and moves the shared image list only once both transition animations have ended.
 * The handler h carries the slideshow and rotation runnables, and crop results come back through
 * onActivityResult by way of a shared temporary file.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends AppCompatActivity {

    /**
     * Fling speed threshold in density-independent units per second; init converts it to pixels
     * and stores the result in PIXELS_PER_SECOND, which onFling compares against velocityX.
     */
    private static final int DPI_PER_SECOND = 400;

    private Context ctx;
    private GTPhotoAlbums3DApplication app;

    private LinearLayout llContent;

    private GestureDetector mGest;
    /**
     * Pivot of the opening zoom in absolute pixels. It is set from the touchX and touchY extras,
     * and left at 0 for a VIEW intent so the image grows from the top-left corner. It is passed on
     * again when the screen restarts after settings.
     */
    private float receivedTouchX = 0f;
    private float receivedTouchY = 0f;
    /**
     * The view currently shown. switchImage reassigns it only when the transition completes, so
     * during an animation it still refers to the outgoing view.
     */
    private ImageViewTouch imageview = null;
    /**
     * Main-thread handler that carries the slideshow runner and the rotation tasks.
     */
    private Handler h = new Handler();

    /**
     * Starts as the raw dp figure and is replaced with the pixel value in init, which runs during
     * onCreate before any fling can arrive.
     */
    private int PIXELS_PER_SECOND = DPI_PER_SECOND;
    /**
     * Duration in ms of the opening zoom and fade. It is also the delay FirstImageWorker uses
     * before posting FirstImageReload, so the reload cannot come before the opening animation
     * would have finished.
     */
    private int ANIMATION_TIME = 500;

    /**
     * True while a slideshow runs. It picks the slideshow transition set in switchImage, the menu
     * title in onPrepareOptionsMenu, and whether FirstImageReload re-arms the runner.
     */
    private boolean SLIDESHOW = false;
    /**
     * A single shared runner instance, so removeCallbacks(slideRunner) cancels whichever step is
     * queued.
     */
    private SlideRunner slideRunner = new SlideRunner();
    /**
     * Loader for the first image. A fling that switches images cancels it, and a cancelled
     * AsyncTask does not run onPostExecute, so its late result cannot overwrite the new view.
     */
    private FirstImageWorker fiWorker = null;

    /**
     * Read from the imageviewShowActionbar preference. When true, the bar starts hidden and a
     * single tap shows it for actionBarHideTimeout ms.
     */
    private boolean autoHideActionBar = true;
    private long actionBarHideTimeout = 4 * 1000;
    /**
     * Window in ms that separates a single tap from a quick second one. It is also the delay
     * before a tap acts, so that a second tap can still cancel it.
     */
    private long clickTimeout = 500;
    private Handler actionBarHider = new Handler();
    private Handler clickDelayHandler = new Handler();
    /**
     * Time of the last ACTION_UP in ms, used to tell a lone tap from a quick repeat.
     */
    private long lastTouch = 0;
    /**
     * Last DOWN or MOVE action seen. An UP counts as a tap only if this is DOWN, so a drag that
     * ends on MOVE does not toggle the bar.
     */
    private int lastTouchAction = 0;

    /**
     * Order matters here: window flags, preferences and the action bar first, then the layout and
     * init, then the image name, and only then the view, the opening animation and the
     * asynchronous load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tools.keepScreenOn(this, getWindow(), "imageviewKeepScreenOn");
        Tools.showFullScreen(this, getWindow(), "imageviewShowFullscreen", true);

        app = (GTPhotoAlbums3DApplication) getApplication();
        // SharedPreferences.getBoolean throws ClassCastException when the stored value has another
        // type; the catch then falls back to hiding the bar.
        try {
            autoHideActionBar = app.prefs.getBoolean("imageviewShowActionbar", true);
        } catch (Exception e) {
            autoHideActionBar = true;
        }

        if (autoHideActionBar)
            getSupportActionBar().hide();

        setContentView(R.layout.image_view);

        init();

        // Runs after setContentView and init. The bar takes the app's first top-bar colour, and on
        // newer systems the status bar takes the second.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(app.TOPBAR_COLOR1));

        // setStatusBarColor exists only from API 21, hence the check. The system bar backgrounds
        // flag must be set and the translucent status flag cleared for the colour to apply.
        if (Build.VERSION.SDK_INT > 20) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(app.TOPBAR_COLOR2);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        String imageName = "";

        // A VIEW intent carries a file uri. The part after the last slash of its canonical path
        // becomes the image name, and the directory before it selects the album. Example:
        // /pics/trip/a.jpg selects album /pics/trip and image a.jpg.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            try {
                receivedTouchX = 0;
                receivedTouchY = 0;

                File mImageFile = new File(data.getPath());
                String fullname = mImageFile.getCanonicalPath();
                int slashPos = fullname.lastIndexOf("/");
                imageName = fullname.substring(slashPos + 1);

                app.albums.selectAlbum(fullname.substring(0, slashPos));
            } catch (Exception e) {
                imageName = "";
            }
        }

        // Extras are used only when no VIEW uri produced a name. A missing imageName extra yields
        // null, which the check below treats like empty.
        if (extras != null && imageName.equals("")) {
            receivedTouchX = extras.getFloat("touchX");
            receivedTouchY = extras.getFloat("touchY");
            imageName = extras.getString("imageName");
            SLIDESHOW = extras.getBoolean("slideShow");
        }

        // After a configuration change the retained string overrides both sources above. Its first
        // character is 1 when a slideshow was running and the rest is the image name, so 1a.jpg
        // restores a.jpg with the slideshow on.
        if (getLastNonConfigurationInstance() != null) {
            String confInstance = (String) getLastNonConfigurationInstance();

            String inSlideshow = confInstance.substring(0, 1);
            imageName = confInstance.substring(1);

            if (inSlideshow.equals("1")) SLIDESHOW = true;
        }

        // Without a name there is nothing to show, so the screen closes. Otherwise the view is
        // built and animated first, while the image is selected and loaded asynchronously.
        if (imageName == null || imageName.equals("")) {
            finish();
        } else {
            setOptions();
            setActions();

            loadImage();
            animateIn();

            try {
                // Cancels any earlier worker so only one first-image load runs; a failure to start
                // is ignored.
                if (fiWorker != null) fiWorker.cancel(true);
                fiWorker = new FirstImageWorker(imageName);
                fiWorker.execute();
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A running slideshow stops with its screen.
        h.removeCallbacks(slideRunner);
        super.onDestroy();
    }

    /**
     * Grows the content from zero to full size around the received touch point while fading it in.
     * An overshoot tension of 3 makes the scale pass 1 briefly before it settles. The AnimationSet
     * is built with false so each child keeps its own interpolator.
     */
    private void animateIn() {
        //expand
        AnimationSet set = new AnimationSet(false);

        Animation expand = new ScaleAnimation(0, 1, 0, 1, Animation.ABSOLUTE, receivedTouchX, Animation.ABSOLUTE, receivedTouchY);
        expand.setDuration(ANIMATION_TIME);
        expand.setInterpolator(new OvershootInterpolator(3));
        set.addAnimation(expand);

        Animation fadein = new AlphaAnimation(0, 1);
        fadein.setDuration(ANIMATION_TIME);
        fadein.setInterpolator(new LinearInterpolator());
        set.addAnimation(fadein);

        llContent.startAnimation(set);
    }

    /**
     * Needs setContentView to have run, since it looks up llContent. It also sets ctx, which later
     * methods use as the context for views, dialogs and toasts.
     */
    private void init() {

        ctx = this;
        app = (GTPhotoAlbums3DApplication) getApplication();

        // The swipe tooltips show only once: the flag is cleared in memory and persisted with
        // commit, which writes synchronously.
        if (app.TOOLTIPS_IMAGEVIEW_SWIPE) {
            Tools.showTooltip(ctx, R.layout.view_image_tooltip2);
			Tools.showTooltip(ctx, R.layout.view_image_tooltip);
            app.TOOLTIPS_IMAGEVIEW_SWIPE = false;
            app.prefs.edit().putBoolean("tooltipImageViewSwipe", false).commit();
        }

        llContent = (LinearLayout) findViewById(R.id.llContent);

        mGest = new GestureDetector(ctx, new GestureListener());
        // onFling receives raw pixel velocities, so the dp threshold is converted to pixels for
        // this screen here.
        PIXELS_PER_SECOND = Tools.dipToPixels(DPI_PER_SECOND, ctx);

        // SYSTEM_UI_FLAG_LOW_PROFILE exists only from API 11. It dims the system bars when the
        // fullscreen preference is on.
        if (Build.VERSION.SDK_INT >= 11) {
            if (app.prefs.getBoolean("imageviewShowFullscreen", false)) {
                llContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

        app.albums.images.clean();
    }

    private void setOptions() {

    }

    private void setActions() {

    }

    /**
     * Creates the first ImageViewTouch only once and fills the content area with it. No bitmap is
     * set here; the image arrives later from FirstImageWorker.
     */
    private void loadImage() {
        setSupportProgressBarIndeterminateVisibility(true);

        if (imageview == null) {
            imageview = new ImageViewTouch(ctx, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageview.setLayoutParams(lp);

            llContent.addView(imageview);
        }
        setSupportProgressBarIndeterminateVisibility(false);

    }

    /**
     * Handles each touch on the current image. It tracks taps to toggle the action bar, feeds the
     * gesture detector only while the image is not zoomed in, and always forwards the event to the
     * view's own handling. Returning true keeps the rest of the gesture coming to this listener.
     */
    private OnTouchListener onImageTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int touchAction = event.getAction();

            switch (touchAction) {
                // An UP right after a DOWN is a tap. If the previous UP was more than clickTimeout
                // ago, the bar is shown after clickTimeout; if it came sooner, this is a quick
                // second tap and the pending show is cancelled. Example: taps at 0 ms and 300 ms
                // schedule a show for 500 ms, which the second tap cancels at 300 ms.
                case MotionEvent.ACTION_UP:
                    if (lastTouchAction == MotionEvent.ACTION_DOWN) {
                        if (lastTouch < (System.currentTimeMillis() - clickTimeout)) {
                            clickDelayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (autoHideActionBar) {
                                        actionBarHider.removeCallbacksAndMessages(null);
                                        getSupportActionBar().show();
                                        // The hide is queued on actionBarHider, so a later tap
                                        // cancels it and the bar stays the full timeout.
                                        actionBarHider.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getSupportActionBar().hide();
                                            }
                                        }, actionBarHideTimeout);
                                    }
                                }
                            }, clickTimeout);
                        } else {
                            clickDelayHandler.removeCallbacksAndMessages(null);
                        }
                    }
                    // Every UP updates the time, including the UP that ends a drag.
                    lastTouch = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    lastTouchAction = touchAction;
                    break;
            }

            // Flings switch images only at scale 1 or below, so dragging a zoomed image pans it
            // instead.
            if (((ImageViewTouch) v).getScale() <= 1.0f)
                mGest.onTouchEvent(event);

            // Exceptions from the view's own handling are swallowed, and the event is still
            // reported as consumed.
            try {
                ((ImageViewTouch) v).onTouchEvent(event);
            } catch (Exception e) {

            }

            return true;
        }
    };

    private enum DIRECTION {
        PREVIOUS, NEXT
    }

    /**
     * Fetches the neighbouring bitmap first and does nothing when no usable bitmap comes back. The
     * list itself is moved with moveToPrevious or moveToNext only after the transition, in
     * whichever animation listener runs once both animations have ended.
     */
    private void switchImage(DIRECTION direction) {
        // The defaults are for NEXT: the old image leaves to the left and the new one enters from
        // the right. PREVIOUS mirrors both.
        int chOut = R.anim.slide_out_left;
        int chIn = R.anim.slide_in_right;

        Bitmap newbmp;

        if (direction == DIRECTION.PREVIOUS) {
            chOut = R.anim.slide_out_right;
            chIn = R.anim.slide_in_left;
            newbmp = app.albums.images.getPreviousBitmap();
        } else {
            newbmp = app.albums.images.getNextBitmap();
        }

        if (newbmp != null && !newbmp.isRecycled()) {

            try {
                // A user switch makes the first-image load obsolete, so it is cancelled and its
                // late result does not overwrite the new view.
                if (fiWorker != null) {
                    fiWorker.cancel(true);
                    fiWorker = null;
                }
            } catch (Exception e) {
            }

            Animation outAnim;
            Animation inAnim;

            // In a slideshow the SLIDESHOW_ANIMATION setting picks the pair. With 1 both images
            // slide, with 2 the old image slides out and the new one fades in, with 3 the old
            // image fades out and the new one slides in, and 0 or any other value fades both.
            if (SLIDESHOW) {
                switch (app.SLIDESHOW_ANIMATION) {
                    case 1:
                        outAnim = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_left);
                        inAnim = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_right);
                        break;
                    case 2:
                        outAnim = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_left);
                        inAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
                        break;
                    case 3:
                        outAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
                        inAnim = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_right);
                        break;
                    case 0:
                    default:
                        outAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
                        inAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
                        break;
                }
            } else {
                outAnim = AnimationUtils.loadAnimation(ctx, chOut);
                inAnim = AnimationUtils.loadAnimation(ctx, chIn);
            }

            // A fresh view per switch lets the old one animate out on its own. The new view gets
            // the touch listener so gestures keep working on the new image.
            final ImageViewTouch newImageview = new ImageViewTouch(ctx, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            newImageview.setLayoutParams(lp);
            newImageview.setOnTouchListener(onImageTouch);

            imageview.startAnimation(outAnim);

            newImageview.setImageBitmapReset(newbmp, true);

            // Only the new view stays in llContent, but imageview still points at the old one
            // until a listener below reassigns it.
            llContent.removeAllViews();
            llContent.addView(newImageview);

            // Final copies let each listener check whether the other animation has ended.
            final Animation outA = outAnim;
            final Animation inA = inAnim;
            final DIRECTION di = direction;

            newImageview.startAnimation(inAnim);
            // Each listener commits the switch only if the other animation has already ended, so
            // the step is taken when the later of the two finishes. That step reassigns imageview,
            // moves the list, updates the title and menu, and may toast the image's note.
            inAnim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (outA.hasEnded()) {
                        imageview = newImageview;
                        if (di == DIRECTION.PREVIOUS) {
                            app.albums.images.moveToPrevious();
                        } else {
                            app.albums.images.moveToNext();
                        }
                        getSupportActionBar().setTitle(app.albums.images.getCurrentImageName());
                        ((AppCompatActivity) ctx).invalidateOptionsMenu();

                        try {
                            // Any failure while reading the note is ignored. The toast appears
                            // only when notes are enabled and the note is non-empty.
                            String description = app.albums.images.getImageDescription(app.albums.images.getCurrentImageCanonicalName());
                            if (app.IMAGEVIEW_SHOW_NOTES) {
                                if (description != null && !description.equals("")) {
                                    Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e1) {
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }

            });

            // Mirrors the listener above for the case where the outgoing animation ends last.
            outAnim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (inA.hasEnded()) {
                        imageview = newImageview;
                        if (di == DIRECTION.PREVIOUS) {
                            app.albums.images.moveToPrevious();
                        } else {
                            app.albums.images.moveToNext();
                        }

                        getSupportActionBar().setTitle(app.albums.images.getCurrentImageName());
                        ((AppCompatActivity) ctx).invalidateOptionsMenu();

                        try {
                            String description = app.albums.images.getImageDescription(app.albums.images.getCurrentImageCanonicalName());
                            if (app.IMAGEVIEW_SHOW_NOTES) {
                                if (description != null && !description.equals("")) {
                                    Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e1) {
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationStart(Animation arg0) {

                }

            });

        }
    }

    /**
     * A horizontal fling faster than PIXELS_PER_SECOND switches images: a rightward fling
     * (positive velocityX) goes to the previous image and a leftward one to the next. With an 800
     * px/s threshold, a velocityX of 1200 goes back and -500 does nothing. Vertical speed is
     * ignored.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityX > PIXELS_PER_SECOND) {
                switchImage(DIRECTION.PREVIOUS);
                return true;
            } else if (velocityX < -PIXELS_PER_SECOND) {
                switchImage(DIRECTION.NEXT);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_view, menu);

        menu.findItem(R.id.mnuInfo).setIcon(new IconDrawable(this, Iconify.IconValue.fa_info_circle).color(Color.WHITE).sizeDp(20));
        menu.findItem(R.id.mnuSend).setIcon(new IconDrawable(this, Iconify.IconValue.fa_share_alt).color(Color.WHITE).sizeDp(20));
        menu.findItem(R.id.mnuSlideshow).setIcon(new IconDrawable(this, Iconify.IconValue.fa_play_circle).color(Color.WHITE).sizeDp(20));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem slideShow = menu.findItem(R.id.mnuSlideshow);

        if (SLIDESHOW) {
            slideShow.setTitle(app.res.getString(R.string.menu_slideShowStop));
        } else {
            slideShow.setTitle(app.res.getString(R.string.menu_slideShow));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menu_processed = false;

        // Home and id 0 are passed back unhandled so the default handling applies.
        if (item.getItemId() == android.R.id.home || item.getItemId() == 0)
            return false;

        switch (item.getItemId()) {
            case R.id.mnuInfo:
                AlertDialog.Builder imageInfoBuilder = new AlertDialog.Builder(ctx);

                imageInfoBuilder.setIcon(new IconDrawable(this, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
                imageInfoBuilder.setView(app.albums.images.getFileInfo(ctx));
                imageInfoBuilder.setTitle(app.res.getString(R.string.menu_imageview_info));
                imageInfoBuilder.setPositiveButton(app.res.getString(R.string.buttonClose), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                imageInfoBuilder.show();
                menu_processed = true;

                break;
            // Reload only marks the item as handled; it starts no work.
            case R.id.mnuReload:

                menu_processed = true;
                break;
            // Wallpaper, crop and effects are gated on the running package name. Any other package
            // name calls Tools.onlyInPro instead.
            case R.id.mnuSetWallpaper:
                String sp = app.getApplicationContext().getPackageName();
                if (!sp.equals("com.gt3.gtphotoalbums3dpro")) {
                    Tools.onlyInPro(ctx, app);
                } else {
                    // The uri must be set before doCrop, which hands it to the crop app as the
                    // data.
                    mImageCaptureUri = Uri.fromFile(new File(app.albums.images.getCurrentImageCanonicalName()));

                    doCrop();

                }
                menu_processed = true;
                break;
            case R.id.mnuCrop:
                String sp1 = app.getApplicationContext().getPackageName();
                if (!sp1.equals("com.gt3.gtphotoalbums3dpro")) {
                    Tools.onlyInPro(ctx, app, "Image cropping is available in the pro version!");
                } else {
                    mImageCaptureUri = Uri.fromFile(new File(app.albums.images.getCurrentImageCanonicalName()));

                    // CROP_IMAGE asks for a free crop written to the temporary file.
                    // onActivityResult then copies that file over the current image.
                    doCrop(CROP_IMAGE);

                }
                menu_processed = true;
                break;
            case R.id.mnuSlideshow:

                if (SLIDESHOW) {
                    SLIDESHOW = false;
                    h.removeCallbacks(slideRunner);
                } else {
                    SLIDESHOW = true;
                    h.postDelayed(slideRunner, app.SLIDESHOW_DURATION * 1000);
                }

                menu_processed = true;
                break;
            case R.id.mnuExit:
                // Finishes with RESULTCODE_EXIT as the result for the calling activity.
                setResult(GTPhotoAlbums3DApplication.RESULTCODE_EXIT);
                finish();
                menu_processed = true;
                break;
            case R.id.mnuNotes:
                // The name is captured before the dialog opens, so the note is saved to that image
                // even if the current image changes meanwhile.
                final String imgname = app.albums.images.getCurrentImageCanonicalName();
                final EditText input = new EditText(this);
                input.setText(app.albums.images.getImageDescription(imgname));
                new AlertDialog.Builder(this)
                        .setTitle(app.res.getString(R.string.iv10))
                        .setMessage(app.res.getString(R.string.iv11))
                        .setView(input)
                        .setPositiveButton(app.res.getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Editable value = input.getText();
                                app.albums.images.setImageDescription(imgname, value.toString());

                            }
                        })
                        .setNegativeButton(app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();

                menu_processed = true;
                break;
            case R.id.mnuFilters:
                String sp11 = app.getApplicationContext().getPackageName();
                if (!sp11.equals("com.gt3.gtphotoalbums3dpro")) {
                    Tools.onlyInPro(ctx, app, "Image effects are only available in the pro version!");
                } else {
                    // sentImage keeps the path handed to the effects screen, which replies under
                    // the EFFECTS request code.
                    Intent imageEffects = new Intent(this, ImageEffects.class);
                    sentImage = app.albums.images.getCurrentImageCanonicalName();
                    imageEffects.putExtra("image", app.albums.images.getCurrentImageCanonicalName());
                    startActivityForResult(imageEffects, EFFECTS);
                }
                menu_processed = true;
                break;
            case R.id.mnuRotate: {
                // A dialog with left and right buttons. Each button posts a RotateImage on h after
                // 50 ms, so the rotation runs after the click handler returns, and then closes the
                // dialog. Left uses 270 degrees and right uses 90.
                final AlertDialog rotateBuilder = new AlertDialog.Builder(ctx).create();
                rotateBuilder.setIcon(new IconDrawable(this, Iconify.IconValue.fa_refresh).color(Color.DKGRAY).sizeDp(20));

                // This local llContent shadows the field, so the image container is left
                // untouched.
                LinearLayout llContent = new LinearLayout(ctx);
                llContent.setPadding(10, 10, 10, 10);
                llContent.setOrientation(LinearLayout.VERTICAL);

                TextView txt = new TextView(ctx);
                txt.setText(app.res.getString(R.string.iv6));
                txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                llContent.addView(txt);

                Button btnLeft = new Button(ctx);
                btnLeft.setText(app.res.getString(R.string.buttonRotateLeft));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, not dp.
                params.setMargins(0, 20, 0, 10);
                btnLeft.setLayoutParams(params);
                llContent.addView(btnLeft);

                Button btnRight = new Button(ctx);
                btnRight.setText(app.res.getString(R.string.buttonRotateRight));
                llContent.addView(btnRight);

                btnLeft.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        setSupportProgressBarIndeterminateVisibility(true);
                        h.postDelayed(new RotateImage(270), 50);

                        rotateBuilder.dismiss();
                    }
                });

                btnRight.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        setSupportProgressBarIndeterminateVisibility(true);
                        h.postDelayed(new RotateImage(90), 50);

                        rotateBuilder.dismiss();
                    }
                });

                rotateBuilder.setView(llContent);
                rotateBuilder.setTitle(app.res.getString(R.string.menu_imageview_rotate));
                rotateBuilder.setButton(Dialog.BUTTON_NEGATIVE, app.res.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                rotateBuilder.show();

            }
            menu_processed = true;
            break;
            case R.id.mnuDelete:
                // If delete returns true, the list is set to its first image and FirstImageReload
                // shows it at once. If it returns false, the screen closes with
                // RESULTCODE_ALBUM_DELETED.
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx);
                deleteBuilder.setTitle(app.res.getString(R.string.iv7));
                deleteBuilder.setMessage(app.res.getString(R.string.iv8) + " " + app.albums.images.getCurrentImageName() + "?");
                deleteBuilder.setPositiveButton(app.res.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean images = app.albums.images.delete(ctx);
                        if (images) {
                            app.albums.images.setFirstImage();
                            new FirstImageReload().run();
                        } else {
                            setResult(GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_DELETED);
                            finish();
                        }
                    }
                });
                deleteBuilder.setNegativeButton(app.res.getString(R.string.buttonNo), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                deleteBuilder.show();
                menu_processed = true;
                break;
            case R.id.mnuSend:
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                final String imageName = app.albums.images.getCurrentImageCanonicalName();

                // Nothing is sent when there is no current image name.
                if (imageName != null) {
                    // The stream uri is the current image's own file, and the type is always
                    // image/jpeg.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageName)));
                    ctx.startActivity(Intent.createChooser(shareIntent, app.res.getString(R.string.lv8)));
                }
                menu_processed = true;
                break;

            case R.id.mnuSettings:
                // Settings opens for a result, and onActivityResult restarts this screen when it
                // returns.
                Intent op = new Intent(this, MainOptions.class);
                startActivityForResult(op, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS);
                menu_processed = true;

                break;
            default:
                menu_processed = true;
                break;
        }

        return menu_processed;
    }

    /**
     * Source image for the next crop. The menu sets it just before doCrop, and cancelling the crop
     * chooser clears it.
     */
    private Uri mImageCaptureUri;
    /**
     * Request codes: EFFECTS for the effects screen, CROP_FROM_CAMERA for the wallpaper crop and
     * CROP_IMAGE for cropping the image in place.
     */
    private static final int EFFECTS = 200;
    private static final int CROP_FROM_CAMERA = 100;
    private static final int CROP_IMAGE = 300;

    private String sentImage = "";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS) {
            Intent im = new Intent(ctx, ImageViewActivity.class);
            im.putExtra("touchX", receivedTouchX);
            im.putExtra("touchY", receivedTouchY);
            im.putExtra("imageName", app.albums.images.getCurrentImageName());
            im.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            finish();
            app.setSortOrder();
            startActivityForResult(im, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_IMAGE_VIEW);

        }
        // The crop app writes to gtphotoalbums.jpg. That file is applied as the wallpaper and then
        // deleted whether or not setting it succeeded. A cancelled crop changes nothing.
        if (requestCode == CROP_FROM_CAMERA && resultCode == RESULT_OK) {
            try {
                WallpaperManager wm = WallpaperManager.getInstance(ctx);
                // The stream is closed in finally even if setStream throws, and the outer catch
                // turns any failure into a toast.
                InputStream img = new FileInputStream(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg");

                try {
                    wm.setStream(img);
                } finally {
                    img.close();
                }
                Toast.makeText(ctx, "Wallpaper set!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(ctx, "Could not set wallpaper!", Toast.LENGTH_SHORT).show();
            }

            File tmp = new File(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg");
            tmp.delete();

        } else if (requestCode == EFFECTS) {

        } else if (requestCode == CROP_IMAGE && resultCode == RESULT_OK) {
            try {
                // Copies the cropped temporary file over the current image's file. A false return
                // shows a toast, while an exception is only printed.
                if (!Tools.copyFile(Environment.getExternalStorageDirectory() + "/gtphotoalbums.jpg", app.albums.images.getCurrentImageCanonicalName()))
                    Toast.makeText(ctx, "Could not save the cropped image!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } // onActivityResult

    /**
     * Wallpaper crop: uses CROP_FROM_CAMERA, which makes doCrop add a square output size.
     */
    private void doCrop() {
        doCrop(CROP_FROM_CAMERA);
    }

    /**
     * Sends mImageCaptureUri to an activity that answers the com.android.camera.action.CROP intent
     * and asks it to write gtphotoalbums.jpg in external storage rather than return data. With no
     * such activity a toast is shown, with one it starts directly, and with several the user picks
     * one from a dialog. The result returns under code.
     */
    private void doCrop(final int code) {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();


        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();

        if (size == 0) {

            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();

        } else {
            intent.setData(mImageCaptureUri);

            DisplayMetrics display = this.getResources().getDisplayMetrics();
            Point psize = new Point();
            psize.x = display.widthPixels;
            psize.y = display.heightPixels;

            // The larger screen side. A 1080x1920 display gives 1920, so the wallpaper crop
            // becomes a 1920x1920 square.
            int cellSize;

            if (psize.x > psize.y) {
                cellSize = psize.x;
            } else {
                cellSize = psize.y;
            }

            // Only the wallpaper crop fixes a 1:1 aspect and an output size; CROP_IMAGE leaves
            // both to the crop app.
            if (code == CROP_FROM_CAMERA) {
                intent.putExtra("outputX", cellSize);
                intent.putExtra("outputY", cellSize);

                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);

                intent.putExtra("scale", true);
            }
            // With return-data false and an output uri, the crop app writes the file instead of
            // returning a bitmap in the result.
            intent.putExtra("return-data", false);

            intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/gtphotoalbums.jpg")));

            // A single match is targeted by its explicit component, so no system chooser appears.
            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, code);
            } else {
                // Each option gets its own copy of the intent bound to that activity, and the
                // dialog lists the options by app label and icon.
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();

                    co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);

                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                    cropOptions.add(co);
                }

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The chosen app answers under the code doCrop was called with.
                        startActivityForResult(cropOptions.get(item).appIntent, code);
                    }
                };

                CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Choose Crop App");
                builder.setAdapter(adapter, onClickListener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the chooser clears the uri. It points to the user's own photo,
                        // which stays.
                        if (mImageCaptureUri != null) {
                            mImageCaptureUri = null;
                        }
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }

    /**
     * One crop app entry: the label and icon for the list, and the explicit intent that starts it.
     */
    public class CropOption {

        public CharSequence title;
        public Drawable icon;
        public Intent appIntent;
    }

    /**
     * Fills the crop chooser with crop_selector rows, reusing convertView when one is given.
     */
    public class CropOptionAdapter extends ArrayAdapter<CropOption> {

        private ArrayList<CropOption> mOptions;
        private LayoutInflater mInflater;

        public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
            super(context, R.layout.crop_selector, options);

            mOptions = options;

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            if (convertView == null) convertView = mInflater.inflate(R.layout.crop_selector, null);

            CropOption item = mOptions.get(position);

            if (item != null) {
                ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);

                return convertView;
            }

            return null;
        }
    }

    /**
     * Each step advances only while the image is not zoomed in, then always re-posts itself. The
     * slideshow therefore ticks every SLIDESHOW_DURATION seconds until the runner is removed from
     * h, and a zoomed image holds the slideshow on that picture.
     */
    private class SlideRunner implements Runnable {
        @Override
        public void run() {
            if (imageview.getScale() <= 1.0f)
                switchImage(DIRECTION.NEXT);

            h.postDelayed(slideRunner, app.SLIDESHOW_DURATION * 1000);

        }
    }

    /**
     * Runs on the main thread through h. rotateBitmap returns a progress dialog, and
     * rotateListener is set as its cancel listener so the image reloads when that dialog is
     * cancelled. The progress indicator is turned off even if the rotation throws.
     */
    private class RotateImage implements Runnable {
        int rDeg = 90;

        public RotateImage(int degrees) {
            rDeg = degrees;
        }

        @Override
        public void run() {
            try {
                ProgressDialog dlg = app.albums.images.rotateBitmap(ctx, rDeg);
                dlg.setOnCancelListener(rotateListener);
            } catch (Exception e) {
            }

            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Shared by every rotation; it reloads the current image when the rotation dialog is
     * cancelled.
     */
    DialogInterface.OnCancelListener rotateListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            new FirstImageReload().run();
        }
    };
    /**
     * Shows the bitmap from getCurrentImageBitmap(true) through setImageBitmapReset. This is also
     * where the first image gets onImageTouch, so gestures on it start only after this runs. It
     * then re-arms a running slideshow and calls preloadPreviousNext.
     */
    private class FirstImageReload implements Runnable {
        @Override
        public void run() {
            // MATRIX replaces the FIT_CENTER that FirstImageWorker may have set for a small first
            // bitmap.
            imageview.setScaleType(ScaleType.MATRIX);
            Bitmap newbmp = app.albums.images.getCurrentImageBitmap(true);

            if (newbmp != null && !newbmp.isRecycled()) {
                imageview.setImageBitmapReset(newbmp, true);

                imageview.setOnTouchListener(onImageTouch);

                if (SLIDESHOW) {
                    // A step already queued is replaced, so the slideshow keeps one runner.
                    h.removeCallbacks(slideRunner);
                    h.postDelayed(slideRunner, app.SLIDESHOW_DURATION * 1000);
                }

                app.albums.images.preloadPreviousNext();
            }
        }
    }

    /**
     * Selects the named image in the shared list on a background thread. Back on the main thread
     * it closes the screen if nothing was selected; otherwise it shows the first bitmap, note and
     * title, and schedules FirstImageReload.
     */
    class FirstImageWorker extends AsyncTask<Void, Void, Void> {
        String imageName = "";

        public FirstImageWorker(String image) {
            imageName = image;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // Exceptions are swallowed here; onPostExecute detects the failure through
                // isImageSelected.
                app.albums.images.setCurrentImage(imageName, false);
            } catch (Exception e) {
                return null;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            if (!app.albums.images.isImageSelected()) {
                finish();
                this.cancel(true);
            } else {

                Bitmap lowQuality = app.albums.images.getCurrentImageBitmap();

                if (lowQuality != null) {
                    String description = app.albums.images.getCurrentImageDescription();
                    if (app.IMAGEVIEW_SHOW_NOTES) {
                        if (description != null && !description.equals("")) {
                            Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (lowQuality != null && !lowQuality.isRecycled()) {
                        // A bitmap smaller than the view in both dimensions is fitted to the
                        // centre. For example, 400x300 in a 1080x1920 view qualifies, while
                        // 1200x300 does not.
                        if (lowQuality != null && (lowQuality.getWidth() < imageview.getWidth() && lowQuality.getHeight() < imageview.getHeight())) {
                            imageview.setScaleType(ScaleType.FIT_CENTER);
                        }

                        imageview.setImageBitmap(lowQuality);

                        getSupportActionBar().setTitle(app.albums.images.getCurrentImageName());

                    }

                    // The reload waits ANIMATION_TIME ms and is scheduled only when a first bitmap
                    // exists.
                    h.postDelayed(new FirstImageReload(), ANIMATION_TIME);
                }

            }
        }
    }
}
