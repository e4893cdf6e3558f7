/*
 * Shows one album as a page-curl book in a CurlView, one or two pages at a time, and lets the user
 * open a page's image, rename or delete the album, or leave. onCreate reads the album path and
 * starting index from the intent extras. init then sizes the pages and selects the album in the
 * shared application state, and setOptions wires the page provider and touch handling. Page mode
 * and page size are written into app.albums.images3D at start and again whenever the view size
 * changes. Menu actions end the activity with a result code that tells the caller what to show
 * next.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableLayout;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.File;

public class AlbumView3DActivity extends AppCompatActivity {

	private GTPhotoAlbums3DApplication app;
	private Context ctx;

	private CurlView mCurlView;
	private PageProvider curlProvider;

	/**
	 * Zero-based index of the first page shown; it comes from the extras or from the previous
	 * instance after a configuration change.
	 */
	private int imageIndex = 0;
	private String albumPath = "";

	private Handler h = new Handler();

	/**
	 * Screen size in pixels. In two-page mode init halves scrw, so it marks the boundary between
	 * the left and right page.
	 */
	private int scrw = 0, scrh = 0;

	/**
	 * Two touch events closer together than this many milliseconds count as a double tap.
	 */
	private static final int MILLIS_DOUBLE_CLICK = 100;
	private long lastTrueClick = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.keepScreenOn(this, this.getWindow(), "3dviewKeepScreenOn");
		Tools.showFullScreen(this, this.getWindow(), "3dviewShowFullscreen");
		Tools.showActionBar(this, this.getSupportActionBar(), "3dviewShowActionbar");

		setContentView(R.layout.album_view_3d);

		// check for bundle data
		Bundle extras = this.getIntent().getExtras();
		// "selectedImage" arrives as a string; a missing or non-numeric value leaves the view on
		// the first page.
		if (extras != null) {
			albumPath = extras.getString("albumPath");
			try {
				String setIndex = extras.getString("selectedImage");
				if (setIndex != null) imageIndex = Integer.parseInt(setIndex);
			} catch (Exception ex) {
				imageIndex = 0;
			}
		}
		// Without an album path there is nothing to show, so the activity closes before setting up
		// any views.
		if (albumPath == null || albumPath.equals("")) {
			this.finish();
			return;
		} else {
			try {
				init();
				setOptions();
				setActions();
			} catch (Exception ex) {
				// Any failure during setup closes the activity.
				this.finish();
			}
		}

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(app.TOPBAR_COLOR1));
		// From API 21 on, the status bar gets its own color instead of staying translucent.
		if (Build.VERSION.SDK_INT > 20) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(app.TOPBAR_COLOR2);
		}
	}

	private void init() {
		app = (GTPhotoAlbums3DApplication) this.getApplication();
		ctx = this;

		// The swipe tooltip shows only once: the flag is cleared in memory and persisted so later
		// launches skip it.
		if (app.TOOLTIPS_3DVIEW_SWIPE) {
			Tools.showTooltip(ctx, R.layout.view_3d_tooltip);
			app.TOOLTIPS_3DVIEW_SWIPE = false;
			app.prefs.edit().putBoolean("tooltip3DViewSwipe", false).commit();
		}

		lastTrueClick = System.currentTimeMillis();

		mCurlView = (CurlView) findViewById(R.id.curlView);

		// Mode 0 follows the orientation, 1 forces one page and 2 forces two pages. For example, a
		// 1920x1080 landscape screen in mode 0 gives two pages with scrw 960.
		int mode = Integer.parseInt(app.prefs.getString("3dviewMode", "0"));
		int pages = 1;
		scrw = app.res.getDisplayMetrics().widthPixels;
		scrh = app.res.getDisplayMetrics().heightPixels;

		switch (mode) {
			case 0:
				if (scrw > scrh) {
					pages = 2;
					scrw = scrw / 2;
				} else {
					pages = 1;
				}
				break;
			case 1:
				pages = 1;
				break;
			case 2:
				pages = 2;
				scrw = scrw / 2;
				break;
		}

		if (pages == 1) {
			mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
			app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.ONE_PAGE;
		} else if (pages == 2) {
			mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
			app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.TWO_PAGES;
		}

		app.albums.images3D.screenW = scrw;
		app.albums.images3D.screenH = scrh;

		// FirstImageLoad is posted rather than run here, so it runs after onCreate returns and
		// reads the final imageIndex, including the restored value applied below.
		app.albums.selectAlbum(albumPath, true);
		h.post(new FirstImageLoad());

		curlProvider = new PageProvider(ctx);

		if (Build.VERSION.SDK_INT >= 11) {
			if (app.prefs.getBoolean("3dviewShowFullscreen", false) == true) {
				mCurlView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}

		// After a configuration change, the previous instance's page index replaces the one from
		// the extras. This runs before setOptions hands imageIndex to the view.
		if (getLastNonConfigurationInstance() != null) {
			this.imageIndex = (Integer) getLastNonConfigurationInstance();
		}
	}

	private void setOptions() {
		setSupportProgressBarIndeterminateVisibility(true);

		getSupportActionBar().setTitle(app.albums.getAlbumName());

		mCurlView.setAllowLastPageCurl(true);
		mCurlView.setPageProvider(curlProvider);
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setCurrentIndex(imageIndex);
		mCurlView.setMargins(0f, 0f, 0f, 0f);
		mCurlView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The CurlView handles the touch first; only events it does not consume are
				// checked for a double tap.
				boolean ret = ((CurlView) v).onTouch(v, event);

				if (!ret) {
					// lastTrueClick is refreshed on every event that reaches this listener, so the
					// gap measures time since the previous event, not since the previous tap.
					Long timeDif = System.currentTimeMillis() - lastTrueClick;
					if (timeDif < MILLIS_DOUBLE_CLICK) {
						// DOUBLE CLICK
						int xpos = Math.round(event.getX());

						// find out image that we tapped
						int index = mCurlView.getCurrentIndex();
						// In two-page mode the current index is the right-hand page, so a tap left
						// of scrw selects the page before it. For example, index 6 with a tap at
						// x=500 and scrw 960 opens page 5.
						if (app.albums.images3D.showMode == ImageItem3D.SHOW_MODE.TWO_PAGES && scrw > 0) {
							if (xpos < scrw) {
								index -= 1;
							}
						}

						// calc for last page
						if (index > curlProvider.getPageCount()-1) {
							index = -1;
						}

						// open the tapped image in the image viewer
						if (index >= 0) {
							Intent imageview = new Intent(ctx, ImageViewActivity.class);
							imageview.setAction("android.intent.action.VIEW");
							// The image path from images3D is handed to the image viewer as a file
							// URI.
							Uri fileUri = Uri.fromFile(new File(app.albums.images3D.getImageName(index)));
							imageview.setData(fileUri);
							startActivity(imageview);
						}
					}
				}

				lastTrueClick = System.currentTimeMillis();
				return ret;
			}
		});

		setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Has no body; onCreate calls it after setOptions.
	 */
	private void setActions() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// The CurlView is paused and resumed together with the activity, and the application class
		// is told of each change.
		mCurlView.onPause();

		GTPhotoAlbums3DApplication.activityPaused();
	}

	@Override
	public void onResume() {
		super.onResume();
		mCurlView.onResume();

		GTPhotoAlbums3DApplication.activityResumed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.album_view_3d, menu);
		menu.findItem(R.id.mnuInfo).setIcon(new IconDrawable(this, Iconify.IconValue.fa_info_circle).color(Color.WHITE).sizeDp(20));
		menu.findItem(R.id.mnuSwitch).setIcon(new IconDrawable(this, Iconify.IconValue.fa_th).color(Color.WHITE).sizeDp(20));
		menu.findItem(R.id.mnuGotoLast).setIcon(new IconDrawable(this, Iconify.IconValue.fa_step_forward).color(Color.WHITE).sizeDp(20));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = false;
		// Home and item id 0 return false so the default handling runs.
		if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
			return false;
		} else {
			switch (item.getItemId()) {
				case R.id.mnuInfo:
					// The info dialog lists album details and offers rename on the positive button
					// and delete on the neutral one, each opening its own dialog.
					final AlertDialog infoBuilder = new AlertDialog.Builder(ctx).create();
					infoBuilder.setTitle(R.string.lv5);
					infoBuilder.setIcon(new IconDrawable(ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
					TableLayout view = app.albums.getInfo(ctx);
					infoBuilder.setView(view);
					infoBuilder.setButton(Dialog.BUTTON_POSITIVE, app.res.getString(R.string.lv4), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder editBuilder = new AlertDialog.Builder(ctx);
							editBuilder.setIcon(new IconDrawable(ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
							editBuilder.setTitle(R.string.lv4);
							editBuilder.setMessage(R.string.lv6);
							final EditText txtInput = new EditText(ctx);
							txtInput.setText(app.albums.getAlbumName());
							editBuilder.setView(txtInput);
							editBuilder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The title changes and the caller gets
									// RESULTCODE_ALBUM_RENAMED only when rename reports success.
									if (app.albums.rename(txtInput.getText().toString())) {
										setResult(GTPhotoAlbums3DApplication.RESULTCODE_ALBUM_RENAMED);
										getSupportActionBar().setTitle(txtInput.getText().toString());
									}
									dialog.dismiss();
								}
							});
							editBuilder.setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});
							editBuilder.show();
						}
					});
					infoBuilder.setButton(Dialog.BUTTON_NEUTRAL, app.res.getString(R.string.lv3), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx);
							deleteBuilder.setIcon(new IconDrawable(ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
							deleteBuilder.setTitle(app.res.getString(R.string.av9));
							deleteBuilder.setMessage(app.res.getString(R.string.av10) + app.albums.getAlbumName() + app.res.getString(R.string.av11));
							deleteBuilder.setPositiveButton(app.res.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A failed delete shows an alert and keeps the activity open;
									// a successful one reports the result and closes it.
									if (!app.albums.delete()) {
										Tools.alert(ctx, R.string.av9, app.res.getString(R.string.av12), android.R.drawable.ic_dialog_alert);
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
						}
					});
					infoBuilder.setButton(Dialog.BUTTON_NEGATIVE, app.res.getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					infoBuilder.show();
					val = true;
					break;
				case R.id.mnuSwitch:
					// Switching views and jumping to the last page both close this activity and
					// leave the action to the caller through the result code.
					setResult(GTPhotoAlbums3DApplication.RESULTCODE_GOTO_LISTVIEW);
					finish();
					val = true;
					break;
				case R.id.mnuGotoLast:
					setResult(GTPhotoAlbums3DApplication.RESULTCODE_GOTO_LASTPAGE);
					finish();
					val = true;
					break;
				case R.id.mnuSettings:
					Intent op = new Intent(this, MainOptions.class);
					startActivityForResult(op, GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS);
					val = true;
					break;
				// Unknown items are still reported as handled.
				default:
					val = true;
					break;
			}
			return val;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When settings close, the sort order is reapplied and the activity finishes with
		// RESULTCODE_GOTO_3DVIEW.
		if (requestCode == GTPhotoAlbums3DApplication.INTENT_REQUEST_CODES_SETTINGS) {
			// return value from options...reload content of list which could have altered...
			app.setSortOrder();
			setResult(GTPhotoAlbums3DApplication.RESULTCODE_GOTO_3DVIEW);
			finish();
		}
	}

	/**
	 * Decides one or two pages from the new view size using the same mode rules as init, then sets
	 * the margins and writes the page size into images3D.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			int mode = Integer.parseInt(app.prefs.getString("3dviewMode", "0"));
			int pages = 1;
			switch (mode) {
				case 0:
					if (w > h) {
						pages = 2;
					} else {
						pages = 1;
					}
					break;
				case 1:
					pages = 1;
					break;
				case 2:
					pages = 2;
					break;
			}

			if (pages == 2) {
				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				// Texture setting "3" uses no margins; every other texture gets small fractional
				// margins around the page.
				if (app.prefs.getString("3dviewTexture", "1").equals("3")) {
					mCurlView.setMargins(0f, 0f, 0f, 0f);
				} else {
					mCurlView.setMargins(.02f, .03f, .02f, .03f);
				}
				app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.TWO_PAGES;
				// Rounds the half width up, so an odd width of 1081 gives 541.
				int maxW = (int)Math.ceil(w/2.0);
				app.albums.images3D.screenW = maxW;
				app.albums.images3D.screenH = h;
			} else if (pages == 1) {
				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				if (app.prefs.getString("3dviewTexture", "1").equals("3")) {
					mCurlView.setMargins(0f, 0f, 0f, 0f);
				} else {
					mCurlView.setMargins(0f, .02f, .03f, .02f);
				}
				app.albums.images3D.showMode = ImageItem3D.SHOW_MODE.ONE_PAGE;
				app.albums.images3D.screenW = w;
				app.albums.images3D.screenH = h;
			}
		}
	}

	// preloads the textures around the starting image
	private class FirstImageLoad implements Runnable {
		@Override
		public void run() {
			app.albums.images3D.triggerPreload(imageIndex);
		}
	}
}
