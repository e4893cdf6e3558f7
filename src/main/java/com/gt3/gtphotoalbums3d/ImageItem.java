/*
 * Keeps a process-wide cache of three decoded bitmaps, the current photo of an album and its
 * previous and next neighbours, and shifts them as the viewer steps through the album's file
 * names, which are read from the media store. A move passes bitmap references between the three
 * slots and recycles the one that drops out. It then posts a PreloadImage runnable on the handler
 * to decode the new neighbour after a short delay, while the getters decode synchronously when a
 * slot is still empty. PreloadImage wraps around at either end of the name list and sets the
 * nextIsFirst/previousIsLast flags, which the next move turns into a toast. The class also reads
 * and writes media-store descriptions, ids and thumbnails, builds a file-info table, and rotates,
 * copies, deletes and shares image files while keeping their media-store rows in step.
 */
package com.gt3.gtphotoalbums3d;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageItem {
	/**
	 * The single shared instance, created by the first getInstance call and then reused.
	 */
	private static ImageItem instance;
	/**
	 * Ascending sort on display name; loadIds sorts with app.QUERY_SORT_ORDER instead of this
	 * constant.
	 */
	public final static String SORT_ORDER = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
	/**
	 * Multiplier on the screen size that gives the normal decode target; a 1080x1870 area becomes
	 * a 1620x2805 target.
	 */
	private final static double SAMPLE_CORRECTION = 1.5;
	/**
	 * Multiplier for low-quality decodes, used only for the first decode in setCurrentImage; a
	 * 1080x1870 area becomes a 540x935 target.
	 */
	private final static double SAMPLE_CORRECTION_LOW_QUALITY = 0.5;
	/**
	 * Pixels taken off the display height in the constructor to get screenH.
	 */
	private final static int DECOR = 50;
	/**
	 * Slot indices into the three parallel arrays bitmaps, bitmapNames and bitmapDescriptions.
	 */
	public final static int CURRENT_IMAGE = 0;
	public final static int NEXT_IMAGE = 1;
	public final static int PREVIOUS_IMAGE = 2;
	/**
	 * Delays in milliseconds before posted neighbour preloads: the short one after a single step,
	 * the long one after a new current image is chosen.
	 */
	public final static int PRELOAD_DELAY = 50;
	public final static int PRELOAD_DELAY_LONG = 500;
	/**
	 * Most recent loader created by a synchronous load; the getters pass it to removeCallbacks
	 * before replacing it.
	 */
	private PreloadImage preloader;
	/**
	 * Directory whose direct children form the album; it stays empty until setAlbumPath is called.
	 */
	private String albumPath = "";
	/**
	 * Indexed by the slot constants; a slot can hold a name while its bitmap is still null, and
	 * the getters decode it on demand.
	 */
	private Bitmap bitmaps[] = new Bitmap[3];
	private String bitmapNames[] = new String[3];
	private String bitmapDescriptions[] = new String[3];
	private GTPhotoAlbums3DApplication app;
	/**
	 * Decode options shared by every PreloadImage run; each run resets sample size and bounds mode
	 * before using them.
	 */
	private BitmapFactory.Options options = null;
	public int screenW = 0;
	public int screenH = 0;
	/**
	 * Handler created on the thread that built the singleton; posted preloads run on that thread's
	 * looper.
	 */
	private Handler h = new Handler();
	/**
	 * Wrap flags set when a neighbour index wraps around the name list, and read by the next move
	 * in the matching direction.
	 */
	private boolean nextIsFirst = false;
	private boolean previousIsLast = false;
	/**
	 * Album file names in query order, refilled by loadIds.
	 */
	private ArrayList<String> imageNames = new ArrayList<String>();

	/**
	 * Screen size is read only here, so it reflects the display as it was when the singleton was
	 * created.
	 */
	private ImageItem(Context ctx) {
		options = new BitmapFactory.Options();
		app = (GTPhotoAlbums3DApplication) ctx.getApplicationContext();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		screenH = dm.heightPixels - DECOR;
	}

	/**
	 * The context is used only on the first call; contexts passed later are ignored.
	 */
	public static ImageItem getInstance(Context ctx) {
		if (instance == null) {
			instance = new ImageItem(ctx);
		}
		return instance;
	}

	/**
	 * Recycles and drops the three bitmaps but keeps names and descriptions, so the getters can
	 * decode the same images again.
	 */
	public void clean() {
		for (int i = 0; i < 3; i++) {
			if (bitmaps[i] != null) {
				if (!bitmaps[i].isRecycled()) {
					bitmaps[i].recycle();
				}
				bitmaps[i] = null;
			}
		}
	}

	public void setCurrentImage(String name) {
		setCurrentImage(name, false);
	}

	/**
	 * Does nothing unless the name is an existing regular file in the album directory. The current
	 * slot is decoded at once on the calling thread at low quality. When preloadImage is true,
	 * both neighbours are queued at normal quality after PRELOAD_DELAY_LONG.
	 */
	public void setCurrentImage(String name, boolean preloadImage) {
		File image = new File(albumPath,name);
		if (image.exists() && image.isFile()) {
			bitmapNames[CURRENT_IMAGE] = name;
			preloader = new PreloadImage(name,CURRENT_IMAGE,0,true);
			preloader.run();
			if (preloadImage) {
				// Both neighbours are derived from the current name, which must already be set in
				// the line above.
				h.postDelayed(new PreloadImage(bitmapNames[CURRENT_IMAGE],NEXT_IMAGE,+1),PRELOAD_DELAY_LONG);
				h.postDelayed(new PreloadImage(bitmapNames[CURRENT_IMAGE],PREVIOUS_IMAGE,-1),PRELOAD_DELAY_LONG);
			}
		}
	}

	public void moveToNext() {
		moveToNext(1,true);
	}

	public void moveToNext(boolean preload) {
		moveToNext(1,preload);
	}

	/**
	 * Shifts the window forward by one image, recycling the old previous bitmap; the new next slot
	 * stays empty until the posted preload or getNextBitmap fills it.
	 */
	public void moveToNext(int step, boolean preload) {
		// If the preload that filled the old next slot wrapped to the first image, this move
		// crosses the end of the album. The toast is shown, and previousIsLast is set so that
		// stepping back crosses the end again.
		if (nextIsFirst) {
			nextIsFirst = false;
			previousIsLast = true;
			Toast.makeText(app.getBaseContext(), app.res.getString(R.string.iv3), Toast.LENGTH_SHORT).show();
		} else {
			previousIsLast = false;
		}
		if (bitmaps[PREVIOUS_IMAGE] != null && bitmaps[PREVIOUS_IMAGE] instanceof Bitmap) {
			if (!bitmaps[PREVIOUS_IMAGE].isRecycled()) {
				bitmaps[PREVIOUS_IMAGE].recycle();
			}
			bitmaps[PREVIOUS_IMAGE] = null;
		}
		// The current bitmap is moved, not recycled, because it stays in use as the previous
		// image.
		bitmaps[PREVIOUS_IMAGE] = bitmaps[CURRENT_IMAGE];
		bitmapNames[PREVIOUS_IMAGE] = bitmapNames[CURRENT_IMAGE];
		bitmapDescriptions[PREVIOUS_IMAGE] = bitmapDescriptions[CURRENT_IMAGE];
		bitmaps[CURRENT_IMAGE] = bitmaps[NEXT_IMAGE];
		bitmapNames[CURRENT_IMAGE] = bitmapNames[NEXT_IMAGE];
		bitmapDescriptions[CURRENT_IMAGE] = bitmapDescriptions[NEXT_IMAGE];
		bitmaps[NEXT_IMAGE] = null;
		// With preload false, NEXT stays null until getNextBitmap decodes it synchronously.
		if (preload) {
			h.postDelayed(new PreloadImage(bitmapNames[CURRENT_IMAGE],NEXT_IMAGE,+1), PRELOAD_DELAY);
		}
	}

	public void moveToPrevious() {
		moveToPrevious(1,true);
	}

	public void moveToPrevious(boolean preload) {
		moveToPrevious(1,preload);
	}

	/**
	 * Mirror of moveToNext: recycles the old next bitmap, current becomes next, previous becomes
	 * current, and the previous slot is refilled later.
	 */
	public void moveToPrevious(int step, boolean preload) {
		// Set when the preload of the old previous slot wrapped to the last image, so this move is
		// crossing the start of the album.
		if (previousIsLast) {
			previousIsLast = false;
			nextIsFirst = true;
			Toast.makeText(app.getBaseContext(), app.res.getString(R.string.iv2), Toast.LENGTH_SHORT).show();
		} else {
			nextIsFirst = false;
		}
		if (bitmaps[NEXT_IMAGE] != null && bitmaps[NEXT_IMAGE] instanceof Bitmap) {
			if (!bitmaps[NEXT_IMAGE].isRecycled()) {
				bitmaps[NEXT_IMAGE].recycle();
			}
			bitmaps[NEXT_IMAGE] = null;
		}
		bitmaps[NEXT_IMAGE] = bitmaps[CURRENT_IMAGE];
		bitmapNames[NEXT_IMAGE] = bitmapNames[CURRENT_IMAGE];
		bitmapDescriptions[NEXT_IMAGE] = bitmapDescriptions[CURRENT_IMAGE];
		bitmaps[CURRENT_IMAGE] = bitmaps[PREVIOUS_IMAGE];
		bitmapNames[CURRENT_IMAGE] = bitmapNames[PREVIOUS_IMAGE];
		bitmapDescriptions[CURRENT_IMAGE] = bitmapDescriptions[PREVIOUS_IMAGE];
		bitmaps[PREVIOUS_IMAGE] = null;
		if (preload) {
			h.postDelayed(new PreloadImage(bitmapNames[CURRENT_IMAGE],PREVIOUS_IMAGE,-1), PRELOAD_DELAY);
		}
	}

	public Bitmap getNextBitmap() {
		return getNextBitmap(1);
	}

	/**
	 * When NEXT is empty, the neighbour is decoded right here on the calling thread, so the call
	 * can block on file I/O. Returns null if every retry of the decode fails.
	 */
	public Bitmap getNextBitmap(int step) {
		if (bitmaps[NEXT_IMAGE] == null) {
			h.removeCallbacks(preloader);
			preloader = new PreloadImage(bitmapNames[CURRENT_IMAGE],NEXT_IMAGE,+1);
			preloader.run();
		}
		return bitmaps[NEXT_IMAGE];
	}

	public Bitmap getPreviousBitmap() {
		return getPreviousBitmap(1);
	}

	/**
	 * Same as getNextBitmap for the previous slot: decodes synchronously when empty and can return
	 * null.
	 */
	public Bitmap getPreviousBitmap(int step) {
		if (bitmaps[PREVIOUS_IMAGE] == null) {
			h.removeCallbacks(preloader);
			preloader = new PreloadImage(bitmapNames[CURRENT_IMAGE],PREVIOUS_IMAGE,-1);
			preloader.run();
		}
		return bitmaps[PREVIOUS_IMAGE];
	}

	public Bitmap getCurrentImageBitmap() {
		return getCurrentImageBitmap(false);
	}

	/**
	 * forceReload decodes the current image again at normal quality, which replaces the
	 * low-quality first decode made by setCurrentImage.
	 */
	public Bitmap getCurrentImageBitmap(boolean forceReload) {
		if (bitmaps == null) {
			loadIds();
		}
		if (bitmaps[CURRENT_IMAGE] == null || forceReload) {
			h.removeCallbacks(preloader);
			preloader = new PreloadImage(bitmapNames[CURRENT_IMAGE],CURRENT_IMAGE,0);
			preloader.run();
		}
		return bitmaps[CURRENT_IMAGE];
	}

	/**
	 * Returns the cached description of the current slot, trimmed, or an empty string when none
	 * was read.
	 */
	public String getCurrentImageDescription() {
		String description = bitmapDescriptions[CURRENT_IMAGE];
		if (description != null) {
			description = description.trim();
		} else {
			description = "";
		}
		return description;
	}

	/**
	 * Updates the DESCRIPTION column of the media-store row whose DATA equals the given full path;
	 * a null description leaves the store unchanged.
	 */
	public void setImageDescription(String projection,String description) {
		if (description != null) {
			String query = MediaStore.Images.Media.DATA+" = ?";
			String[] proj = {projection};
			ContentValues v = new ContentValues();
			v.put(ImageColumns.DESCRIPTION,description);
			app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, query, proj);
		}
	}

	/**
	 * Returns the description of the row whose DATA equals the given path, or an empty string when
	 * no row matches; exceptions from getString keep the empty string.
	 */
	public String getImageDescription(String projection) {
		String ret = "";
		String query = MediaStore.Images.Media.DATA+" = ?";
		String[] proj = {projection};
		Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { ImageColumns.DESCRIPTION },query,proj,null);
		boolean rows = cursor.moveToFirst();
		if (rows) {
			try {
				ret = cursor.getString(0);
			} catch (Exception e) {
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * Drops both neighbour bitmaps, but queues a reload only for slots whose name is still null.
	 * Slots that already have a name stay empty until getPreviousBitmap or getNextBitmap decodes
	 * them.
	 */
	public void preloadPreviousNext() {
		try {
			if (bitmaps[PREVIOUS_IMAGE] != null) {
				bitmaps[PREVIOUS_IMAGE].recycle();
				bitmaps[PREVIOUS_IMAGE] = null;
			}
			if (bitmaps[NEXT_IMAGE] != null) {
				bitmaps[NEXT_IMAGE].recycle();
				bitmaps[NEXT_IMAGE] = null;
			}
		} catch (Exception e) {}
		if (bitmapNames[PREVIOUS_IMAGE] == null) {
			h.postDelayed(new PreloadImage(bitmapNames[CURRENT_IMAGE],PREVIOUS_IMAGE,-1), PRELOAD_DELAY);
		}
		if (bitmapNames[NEXT_IMAGE] == null) {
			h.postDelayed(new PreloadImage(bitmapNames[CURRENT_IMAGE],NEXT_IMAGE, 1), PRELOAD_DELAY);
		}
	}

	/**
	 * Changing the album reloads the name list; the cached slots are left as they are.
	 */
	public void setAlbumPath(String albumPath) {
		this.albumPath = albumPath;
		loadIds();
	}

	public boolean isImageSelected() {
		return bitmapNames[CURRENT_IMAGE] != null && bitmapNames[CURRENT_IMAGE] != "";
	}

	public String getCurrentImageName() {
		return bitmapNames[CURRENT_IMAGE];
	}

	/**
	 * Joins the album path and the current name with a slash; with no current name the last part
	 * reads "null".
	 */
	public String getCurrentImageCanonicalName() {
		return albumPath + "/" + bitmapNames[CURRENT_IMAGE];
	}

	/**
	 * Looks up the display name of the media-store row with this id, or returns an empty string
	 * when no row matches.
	 */
	public String getImageNameById(String imageId) {
		String name = "";
		String query = MediaStore.Images.Media._ID+" = ?";
		String[] proj = {imageId};
		Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Images.Media.DISPLAY_NAME },query,proj,null);
		boolean rows = cursor.moveToFirst();
		if (rows) {
			name = cursor.getString(0);
		}
		cursor.close();
		return name;	
	}

	/**
	 * Tries the system mini thumbnail first, rotated by its own EXIF orientation. If there is
	 * none, it decodes the album image at position imagePosition in app.albums.images.imageNames,
	 * downsampled for CELL_SIZE. Returns null if both attempts fail.
	 */
	public Bitmap getThumbnailBitmap(Context ctx, String imageId, String imagePosition,int CELL_SIZE) {
		long imgId = Long.parseLong(imageId);
		Bitmap th = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Large cells decode the system thumbnail at full size; small cells decode it at half
		// size.
		boolean largeSize = app.prefs.getBoolean("listviewLargeCells",false);
		try { // try to load system thumbnail
			if (largeSize) {
				options.inSampleSize = 1;
			} else {
				options.inSampleSize = 2;
			}
			boolean thumbFound = false;
			try {
				Cursor cursor = Images.Thumbnails.queryMiniThumbnail(ctx.getContentResolver(), imgId, Images.Thumbnails.MINI_KIND, new String[] { MediaStore.Images.Thumbnails.DATA });
				boolean rows = cursor.moveToFirst();
				if (rows) {
					th = BitmapFactory.decodeFile(cursor.getString(0),options);
					if (th != null) {
						int orientation = new ExifInterface(cursor.getString(0)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int rotationInDegrees = exifToDegrees(orientation);
						if (rotationInDegrees != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotationInDegrees);
							Bitmap rotatedBitmap = Bitmap.createBitmap(th, 0, 0, th.getWidth(), th.getHeight(), matrix, true);
							th = rotatedBitmap;
						}
						thumbFound = true;
					}
				} 
				cursor.close();
			} catch (Exception e) {
				thumbFound = false;
			}
			if (thumbFound) {
			} else { // No system thumbnail: thumbnail from scratch.
				// A thumbnail that decoded but then failed on EXIF reading lands here and is
				// recycled before the fallback.
				if (th != null && !th.isRecycled()) {
					th.recycle();
				}
				try {
					// imagePosition is parsed as an index into app.albums.images.imageNames; a
					// non-numeric or out-of-range value throws and gives a null result.
					String imageName = app.albums.getAlbumPath() + "/" + app.albums.images.imageNames.get(Integer.parseInt(imagePosition));
					// Determine the closest sample size (power of 2) that yields a good-enough bitmap resolution
					options.inJustDecodeBounds = true;
					options.inSampleSize = 1;
					BitmapFactory.decodeFile(imageName,options);
					int w = options.outWidth;
					int h = options.outHeight;
					options.inSampleSize = 1;
					// Doubles the sample size until either side is at most CELL_SIZE. For example,
					// 4000x3000 with CELL_SIZE 200 goes 2000x1500, 1000x750, 500x375, 250x187 and
					// stops at sample 16.
					while (w > CELL_SIZE && h > CELL_SIZE) {
						options.inSampleSize = options.inSampleSize * 2;
						w = w / 2;
						h = h / 2;
					}
					options.inJustDecodeBounds = false;
					th = BitmapFactory.decodeFile(imageName,options);
					// Rotate thumbnail if needed
					int orientation = new ExifInterface(imageName).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					int rotationInDegrees = exifToDegrees(orientation);
					if (rotationInDegrees != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(rotationInDegrees);
						Bitmap rotatedBitmap = Bitmap.createBitmap(th, 0, 0, th.getWidth(), th.getHeight(), matrix, true);
						th = rotatedBitmap;
					}
				} catch (Exception e) {
					th = null;
				}
			}
		} catch (Exception e) {
			th = null;
		}
		options.inSampleSize = 1;
		return th;
	}

	/**
	 * Returns the DATA column (the mini thumbnail's file path), not its _ID. It gives null when
	 * there is no thumbnail row or the id isn't numeric.
	 */
	public String getThumbnailId(Context ctx,String imageId) {
		String ret;
		try {
			long imgId = Long.parseLong(imageId);
			Cursor cursor = Images.Thumbnails.queryMiniThumbnail(ctx.getContentResolver(), imgId, Images.Thumbnails.MINI_KIND, new String[] {MediaStore.Images.Thumbnails._ID,MediaStore.Images.Thumbnails.DATA });
			boolean rows = cursor.moveToFirst();
			if (rows) {
				ret = cursor.getString(1);
				cursor.close();
			} else {
				ret = null;
				cursor.close();
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Keeps only direct children of the album. With album /sdcard/A, /sdcard/A/x.jpg matches the
	 * first LIKE, while /sdcard/A/sub/y.jpg also matches the NOT LIKE pattern and is excluded.
	 */
	private void loadIds() {
		imageNames.clear();
		String query = MediaStore.Images.Media.DATA+" LIKE ? AND "+MediaStore.Images.Media.DATA+" NOT LIKE ?";
		String[] proj = {albumPath+"/%",albumPath+"/%/%"};
		Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Images.Media.DISPLAY_NAME },query,proj,app.QUERY_SORT_ORDER);
		for (boolean rows = cursor.moveToFirst(); rows; rows = cursor.moveToNext())	{
			imageNames.add(cursor.getString(0));
		}
		cursor.close();
	}

	public Intent getShareIntent() {
		return getShareIntent(bitmapNames[CURRENT_IMAGE]);
	}

	/**
	 * Builds an image/jpeg send intent with a file URI in app.albums.getAlbumPath(); a null name
	 * gives an intent with no stream extra.
	 */
	public Intent getShareIntent(String name) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		if (name != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.albums.getAlbumPath(),name)));
		}
		return intent;
	}

	public void sendTo(Context ctx) {
		sendTo(ctx,bitmapNames[CURRENT_IMAGE]);
	}

	/**
	 * Starts the chooser only when a name is given; with a null name nothing is launched.
	 */
	public void sendTo(Context ctx,String name) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		if (name != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.albums.getAlbumPath(),name)));
			ctx.startActivity(Intent.createChooser(intent, app.res.getString(R.string.lv8)));
		}
	}

	public TableLayout getFileInfo(Context ctx) {
		return getFileInfo(ctx,bitmapNames[CURRENT_IMAGE]);
	}

	/**
	 * Builds a two-column table of file name, size, pixel dimensions from a bounds-only decode,
	 * and then EXIF fields, styled as 14dip dark gray text.
	 */
	public TableLayout getFileInfo(Context ctx,String file) {
		String filename = albumPath+"/"+file;
		File f = new File(filename);
		long size = f.length();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename,options);
		TableLayout tbl = new TableLayout(ctx);
		int padding = Tools.dipToPixels(20,ctx);
		tbl.setPadding(padding,padding,padding,padding);
		// Column 1 can shrink, so long values wrap inside the table instead of widening it.
		tbl.setColumnShrinkable(1, true);
		TextView r1l;
		TextView r1r;
		TableRow r1 = new TableRow(ctx);
		{
			r1l = new TextView(ctx);
			// This size is replaced two lines below by setTextSize(COMPLEX_UNIT_DIP, 14), so each
			// cell ends at 14dip.
			r1l.setTextSize(18);
			r1l.setText("File name:");
			r1l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r1l.setTextColor(Color.DKGRAY);
			r1r = new TextView(ctx);
			r1r.setTextSize(18);
			r1r.setText(file);
			r1r.setSingleLine(false);
			r1r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r1r.setTextColor(Color.DKGRAY);
			r1.addView(r1l);
			r1.addView(r1r);
		}
		tbl.addView(r1);
		TextView r2l;
		TextView r2r;
		TableRow r2 = new TableRow(ctx);
		{
			r2l = new TextView(ctx);
			r2l.setTextSize(18);
			r2l.setText("File size:");
			r2l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r2l.setTextColor(Color.DKGRAY);
			r2r = new TextView(ctx);
			r2r.setTextSize(18);
			r2r.setText(Tools.bytesToHuman(size));
			r2r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r2r.setTextColor(Color.DKGRAY);
			r2.addView(r2l);
			r2.addView(r2r);
		}
		tbl.addView(r2);
		TextView r3l;
		TextView r3r;
		TableRow r3 = new TableRow(ctx);
		{
			r3l = new TextView(ctx);
			r3l.setTextSize(18);
			r3l.setText("Photo width:");
			r3l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r3l.setTextColor(Color.DKGRAY);
			r3r = new TextView(ctx);
			r3r.setTextSize(18);
			r3r.setText(Integer.toString(options.outWidth) + "px");
			r3r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r3r.setTextColor(Color.DKGRAY);
			r3.addView(r3l);
			r3.addView(r3r);
		}
		tbl.addView(r3);
		TextView r4l;
		TextView r4r;
		TableRow r4 = new TableRow(ctx);
		{
			r4l = new TextView(ctx);
			r4l.setTextSize(18);
			r4l.setText("Photo height:");
			r4l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r4l.setTextColor(Color.DKGRAY);
			r4r = new TextView(ctx);
			r4r.setTextSize(18);
			r4r.setText(Integer.toString(options.outHeight) + "px");
			r4r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r4r.setTextColor(Color.DKGRAY);
			r4.addView(r4l);
			r4.addView(r4r);
		}
		tbl.addView(r4);
		TextView r5l;
		TextView r5r;
		TableRow r5 = new TableRow(ctx);
		{
			r5l = new TextView(ctx);
			r5l.setTextSize(18);
			r5l.setText("Photo Information   ");
			r5l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r5l.setTextColor(Color.DKGRAY);
			r5r = new TextView(ctx);
			r5r.setTextSize(18);
			r5r.setText("");
			r5r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			r5r.setTextColor(Color.DKGRAY);
			r5.addView(r5l);
			r5.addView(r5r);
		}
		tbl.addView(r5);
		// EXIF rows are added only while ExifInterface can read the file; an exception stops
		// further rows and returns the table built so far.
		try {
			ExifInterface exif = new ExifInterface(filename);
			TextView r6l;
			TextView r6r;
			TableRow r6 = new TableRow(ctx);
			{
				r6l = new TextView(ctx);
				r6l.setTextSize(18);
				r6l.setText("   Date and time:");
				r6l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r6l.setTextColor(Color.DKGRAY);
				r6r = new TextView(ctx);
				r6r.setTextSize(18);
				// getAttribute returns null for an absent tag, which leaves the cell empty.
				r6r.setText(exif.getAttribute(ExifInterface.TAG_DATETIME));
				r6r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r6r.setTextColor(Color.DKGRAY);
				r6.addView(r6l);
				r6.addView(r6r);
			}
			tbl.addView(r6);
			TextView r7l;
			TextView r7r;
			TableRow r7 = new TableRow(ctx);
			{
				r7l = new TextView(ctx);
				r7l.setTextSize(18);
				r7l.setText("   Camera:");
				r7l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r7l.setTextColor(Color.DKGRAY);
				r7r = new TextView(ctx);
				r7r.setTextSize(18);
				r7r.setText(exif.getAttribute(ExifInterface.TAG_MODEL));
				r7r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r7r.setTextColor(Color.DKGRAY);
				r7.addView(r7l);
				r7.addView(r7r);
			}
			tbl.addView(r7);
			TextView r8l;
			TextView r8r;
			TableRow r8 = new TableRow(ctx);
			{
				r8l = new TextView(ctx);
				r8l.setTextSize(18);
				r8l.setText("   ISO Speed:");
				r8l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r8l.setTextColor(Color.DKGRAY);
				r8r = new TextView(ctx);
				r8r.setTextSize(18);
				r8r.setText(exif.getAttribute(ExifInterface.TAG_ISO));
				r8r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r8r.setTextColor(Color.DKGRAY);
				r8.addView(r8l);
				r8.addView(r8r);
			}
			tbl.addView(r8);
			TextView r9l;
			TextView r9r;
			TableRow r9 = new TableRow(ctx);
			{
				r9l = new TextView(ctx);
				r9l.setTextSize(18);
				r9l.setText("   Exposure:");
				r9l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r9l.setTextColor(Color.DKGRAY);
				r9r = new TextView(ctx);
				r9r.setTextSize(18);
				r9r.setText(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
				r9r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r9r.setTextColor(Color.DKGRAY);
				r9.addView(r9l);
				r9.addView(r9r);
			}
			tbl.addView(r9);
			TextView r10l;
			TextView r10r;
			TableRow r10 = new TableRow(ctx);
			{
				r10l = new TextView(ctx);
				r10l.setTextSize(18);
				r10l.setText("   Aperture:");
				r10l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r10l.setTextColor(Color.DKGRAY);
				r10r = new TextView(ctx);
				r10r.setTextSize(18);
				// Aperture is read by the raw tag name "FNumber".
				r10r.setText(exif.getAttribute("FNumber"));
				r10r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r10r.setTextColor(Color.DKGRAY);
				r10.addView(r10l);
				r10.addView(r10r);
			}
			tbl.addView(r10);
			TextView r11l;
			TextView r11r;
			TableRow r11 = new TableRow(ctx);
			{
				r11l = new TextView(ctx);
				r11l.setTextSize(18);
				r11l.setText("   Focal Length:");
				r11l.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r11l.setTextColor(Color.DKGRAY);
				r11r = new TextView(ctx);
				r11r.setTextSize(18);
				r11r.setText(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
				r11r.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				r11r.setTextColor(Color.DKGRAY);
				r11.addView(r11l);
				r11.addView(r11r);
			}
			tbl.addView(r11);
		} catch (Exception e) {
		}
		return tbl;
	}

	public ProgressDialog rotateBitmap(Context context,int degrees) {
		return rotateBitmap(context,degrees, bitmapNames[CURRENT_IMAGE]);
	}

	/**
	 * AsyncTask.execute runs onPreExecute on the calling thread before returning, so dlg already
	 * holds the progress dialog here unless showing it threw.
	 */
	public ProgressDialog rotateBitmap(Context context,int degrees,String file) {
		BitmapRotator rotate = new BitmapRotator(context,degrees,file);
		rotate.execute();
		return rotate.dlg;
	}

	public boolean delete(Context context) {
		return delete(context,bitmapNames[CURRENT_IMAGE]);	    
	}

	/**
	 * Finds the media row by full path, then deletes the file, its row, and the mini thumbnail's
	 * file and row. The name list is reloaded afterwards either way. Returns whether the album
	 * still has images; the three cached slots are not touched.
	 */
	public boolean delete(Context context, String imageName) {
		String filename = albumPath + "/" + imageName;
		String query = MediaStore.Images.Media.DATA + " = ?";
		String[] proj = { filename };
		Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },query,proj,null);
		if (cursor.moveToFirst()) {
			String imageId = cursor.getString(0);
			String fileString = cursor.getString(1);
			File image = new File(fileString);
			cursor.close();
			image.delete(); // Delete the image file
			try {
				// Failures removing media-store rows are ignored; the file is already gone by this
				// point.
				app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media._ID + " = ?",new String[]{imageId});
			} catch (Exception e) {}
			cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(app.getContentResolver(), Long.parseLong(imageId), Images.Thumbnails.MINI_KIND, new String[] { MediaStore.Images.Thumbnails.DATA,MediaStore.Images.Thumbnails._ID });
			boolean rows = cursor.moveToFirst();
			if (rows) {
				String data = cursor.getString(0);
				String thumbId = cursor.getString(1);
				File fth = new File(data);
				fth.delete();
				try {
					app.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,MediaStore.Images.Thumbnails._ID + " = ?",new String[]{thumbId});
				} catch (Exception e) {}
			}
			cursor.close();
		} else {
			cursor.close();
		}
		setAlbumPath(albumPath);
		boolean ret;
		if (imageNames.size() > 0) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Expects a non-empty name list; get(0) throws on an empty album.
	 */
	public void setFirstImage() {
		setCurrentImage(imageNames.get(0),true);
	}

	public long copyImage(Context context,String path,String imageName) {
		return copyImage(context, path, imageName, albumPath);
	}

	/**
	 * Returns the new media-store id, or 0 when the copy, insert or lookup fails. path is joined
	 * to imageName with no separator, so it must end with a slash.
	 */
	public long copyImage(Context context,String path,String imageName,String toAlbumPath) {
		long ret = 0;
		try {
			File exists = new File(toAlbumPath + "/" + imageName);
			// Prefixes underscores until the name is free: photo.jpg, then _photo.jpg, then
			// __photo.jpg.
			while (exists.exists()) {
				exists = new File(toAlbumPath + "/_" + exists.getName());
			}
			String toFileFull = exists.toString();
			String toFileName = exists.getName();
			boolean copied = Tools.copyFile(path + imageName, toFileFull);
			if (copied) { // Image copied
				// Add to media catalogue
				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.ImageColumns.TITLE, toFileName);
				v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,toFileName);
				v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
				v.put(MediaStore.Images.ImageColumns.DATA, toFileFull);
				// The bucket values come from the album the photo is copied to.
				v.put(ImageColumns.BUCKET_ID, exists.getParent().hashCode());
				v.put(ImageColumns.BUCKET_DISPLAY_NAME, exists.getParentFile().getName());
				v.put(ImageColumns.SIZE,new File(toFileFull).length());
				app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
				String query = MediaStore.Images.Media.DATA + " = ?";
				String[] proj = { exists.toString() };
				Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },query,proj,null);
				boolean rows = cursor.moveToFirst();
				if (rows) {
					String imgId = cursor.getString(0);
					// The result is discarded; only the thumbnail query itself is wanted here.
					getThumbnailId(context,imgId);
					ret = Long.parseLong(imgId);
				}
				cursor.close();
			}
		} catch (Exception e) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Picks an image by type (0 the given name, -1 the previous name in the list, 1 the next). It
	 * looks up that image's media row inside the album, decodes it at a screen-sized sample with
	 * retries, and stores the result in slot preloadPosition.
	 */
	private class PreloadImage implements Runnable {
		private String currentName = "";
		private int preloadPosition = 0;
		private int preloadType = 0;
		boolean lowQ = false;

		PreloadImage(String imageName,int preloadToPosition,int typeOfPreload,boolean lowQuality) {
			currentName = imageName;
			preloadPosition = preloadToPosition;
			preloadType = typeOfPreload;
			lowQ = lowQuality;
		}

		PreloadImage(String imageName,int preloadToPosition,int typeOfPreload) {
			this(imageName, preloadToPosition, typeOfPreload,false);
		}

		@Override
		public void run() {
			String newImageName;
			String newImageDescription = "";
			String newImagePath;
			String[] proj = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,MediaStore.Images.ImageColumns.DESCRIPTION };
			String query = MediaStore.Images.Media.DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?";
			newImageName = currentName;
			newImagePath = app.albums.getAlbumPath();
			newImagePath += "/" + newImageName;
			String qOrder = null;
			int pos = 0;
			// Wraps at the start: with names [a,b,c] and current a, pos 0 becomes 2 and
			// previousIsLast is set. A name missing from the list (pos -1) also jumps to the last
			// image.
			if (preloadType == -1 && imageNames != null) {
				pos = imageNames.indexOf(currentName);
				if (pos != 0 && pos != -1) {
					pos = pos - 1;
				} else { // Move to last
					pos = imageNames.size() - 1;
				}
				if (pos == imageNames.size()-1) {
					previousIsLast = true;
				}
			} else if (preloadType == 1) {
				// Wraps at the end: with [a,b,c] and current c, pos 2 becomes 0 and nextIsFirst is
				// set. A missing name also starts from the first image.
				pos = imageNames.indexOf(currentName);
				if (pos != imageNames.size() - 1 && pos != -1) {
					pos = pos + 1;
				} else {
					pos = 0;
				}
				if (pos == 0) {
					nextIsFirst = true;
				}
			}
			// An empty list gives pos -1 for type -1, and the name passed in is kept.
			if (pos >= 0 && pos < imageNames.size()) {
				// For type 0, the current image, the name passed in is kept. pos is only used
				// for the neighbours.
				if (preloadType != 0) {
					newImageName = imageNames.get(pos);
				}
			}
			// The DATA patterns limit the match to direct children of the album; with qOrder null,
			// only the first row in the provider's order is used.
			Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,proj,query,new String[]{newImageName,albumPath+"/%",albumPath+"/%/%"},qOrder);
			boolean rows = cursor.moveToFirst();
			if (rows) {
				newImageName = cursor.getString(0);
				newImagePath = cursor.getString(1);
				newImageDescription = cursor.getString(2);
			} else {// No system information; try to add the image to the database
				try {
					MediaStore.Images.Media.insertImage(app.getContentResolver(),albumPath,newImageName,"");
				} catch (Exception e) {
				}
			}
			cursor.close();
			// Name and description are stored before decoding, so the slot is named even if every
			// decode attempt fails.
			if (!newImageName.equals("") && !newImagePath.equals("")) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmapNames[preloadPosition] = newImageName;
				bitmapDescriptions[preloadPosition] = newImageDescription;
				// Bounds-only pass first, so the sample size can be chosen from the real
				// dimensions before any pixels are allocated.
				options.inSampleSize = 1;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(newImagePath,options);
				double correction;
				if (lowQ) {
					correction = SAMPLE_CORRECTION_LOW_QUALITY;
				} else {
					correction = SAMPLE_CORRECTION;
				}
				// Target size is the screen size times the correction, floored; normal quality on
				// a 1080x1870 area asks for 1620x2805.
				int insample = Tools.calculateInBiggerSampleSize(options,(int)Math.floor(screenW*correction),(int)Math.floor(screenH*correction));
				options.inSampleSize = insample;
				options.inJustDecodeBounds = false;
				Bitmap newBitmap = null;
				// Each failed decode or out-of-memory error raises the sample size by one, up to
				// 50. If all attempts fail, the slot keeps whatever bitmap it held before.
				while (newBitmap == null && insample < 50) {
					try {
						options.inSampleSize = insample;
						ExifInterface exif = new ExifInterface(newImagePath);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int rotationInDegrees = exifToDegrees(orientation);
						newBitmap = BitmapFactory.decodeFile(newImagePath,options);
						if (newBitmap == null) {
							insample = insample + 1;
						}
						if (rotationInDegrees != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotationInDegrees);
							Bitmap rotatedBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
							newBitmap = rotatedBitmap;
						}
					} catch (Exception | OutOfMemoryError e) {
						e.printStackTrace();
						insample = insample + 1;
						newBitmap = null;
					}
				}
				options.inSampleSize = insample;
				if (newBitmap != null) {
					bitmaps[preloadPosition] = newBitmap;
				}
			}
		}
	}

	/**
	 * Only the three plain rotations map to degrees; normal, mirrored, transposed and unknown
	 * orientations give 0, so no rotation is applied.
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
	 * Decodes the whole file unscaled in ARGB_8888, rotates it, and overwrites the same path as a
	 * JPEG at quality 100. It then removes the old mini thumbnail file and row and queries the
	 * thumbnail again.
	 */
	private class BitmapRotator extends AsyncTask<Void, Void, Void> {
		private int degrees = 90;
		private String file = "";
		public ProgressDialog dlg = null;
		private Context ctx;

		public BitmapRotator(Context context,int degs,String filename) { 
			ctx = context;
			degrees = degs;
			file = filename;
		}

		@Override
		protected void onPreExecute() {
			try {
				// An indeterminate progress dialog; if showing it throws, dlg stays null.
				dlg = ProgressDialog.show(ctx,"",app.res.getString(R.string.iv9),true);
			} catch (Exception e) {}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String filename = albumPath+"/"+file;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = 1;
			options.inScaled = false;
			options.inDither = false;
			Bitmap main = null;
			Bitmap rotatedBMP = null;
			// Retry with a bigger sample size while memory runs out
			while ((main == null || rotatedBMP == null) && options.inSampleSize < 50) {
				try {
					main = BitmapFactory.decodeFile(filename,options);
					if (main != null) {
						int w = main.getWidth();
						int h = main.getHeight();
						Matrix mtx = new Matrix();
						mtx.setRotate(degrees);
						rotatedBMP = Bitmap.createBitmap(main,0,0,w,h,mtx,false);
					} else {
						// A file that can't be decoded leaves everything untouched.
						return null;
					}
				} catch (OutOfMemoryError e) {
					if (main != null) {
						try {
							main.recycle();
							main = null;
						} catch (Exception ex) {}
					}
					if (rotatedBMP != null) {
						try {
							rotatedBMP.recycle();
							rotatedBMP = null;
						} catch (Exception ex) {}
					}
					options.inSampleSize = options.inSampleSize + 1;
				}
			}
			if (rotatedBMP != null) {
				try {
					FileOutputStream out = new FileOutputStream(filename);
					rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					String query = MediaStore.Images.Media.DATA + " = ?";
					String[] proj = {filename};
					Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[] { MediaStore.Images.Media._ID },query,proj,null);
					boolean rows = cursor.moveToFirst();
					if (rows) {
						String imageId = cursor.getString(0);
						cursor.close();
						cursor = Images.Thumbnails.queryMiniThumbnail(app.getContentResolver(), Long.parseLong(imageId), Images.Thumbnails.MINI_KIND, new String[] { MediaStore.Images.Thumbnails.DATA,MediaStore.Images.Thumbnails._ID });
						rows = cursor.moveToFirst();
						// The thumbnail is deleted because it still shows the image before
						// rotation.
						if (rows) { // Delete the thumbnail
							String data = cursor.getString(0);
							String thumbId = cursor.getString(1);
							File fth = new File(data);
							fth.delete();
							try {
								app.getContentResolver().delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,MediaStore.Images.Thumbnails._ID+" = ?",new String[]{thumbId});
							} catch (Exception e) {}
						}
						cursor.close();
						// The result is discarded; the call only queries the mini thumbnail for
						// the new image id.
						getThumbnailId(ctx,imageId);
					} else {
						cursor.close();
					}
				} catch (Exception eo) {
				}
			}
			return null;			
		}

		@Override
		protected void onPostExecute(Void arg0) {
			// Closes the dialog; a null or detached dialog throws here and is ignored.
			try {
				dlg.cancel();
				dlg=null;
			} catch (Exception e) {}
		}

	}
}
