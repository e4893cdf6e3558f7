/*
 * Lets the user stack GPU effects on one image and write the result beside it as a JPEG. onCreate
 * reads the path from the "image" extra, picks an unused "-output" name and a power-of-two decode
 * sample size, then shows the effect chooser. Each choice, and each seek bar move, tears down the
 * pipeline and rebuilds it from a fresh decode. Every stored filter is attached directly to the
 * input, side by side rather than chained, and each one feeds both the JPEG endpoint and the
 * screen. saveAndClose sets saved and asks the media scanner to index the file. Otherwise cancel
 * or onStop delete it.
 */
package com.gt3.gtphotoalbums3d;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.filter.colour.BrightnessFilter;
import project.android.imageprocessing.filter.colour.ContrastFilter;
import project.android.imageprocessing.filter.colour.GreyScaleFilter;
import project.android.imageprocessing.filter.colour.HueFilter;
import project.android.imageprocessing.filter.colour.SaturationFilter;
import project.android.imageprocessing.filter.colour.SepiaFilter;
import project.android.imageprocessing.filter.effect.ToonFilter;
import project.android.imageprocessing.filter.effect.VignetteFilter;
import project.android.imageprocessing.filter.processing.SharpenFilter;
import project.android.imageprocessing.input.ImageResourceInput;
import project.android.imageprocessing.output.JPGFileEndpoint;
import project.android.imageprocessing.output.ScreenEndpoint;

/**
 * Applies a stack of GPU filters to one image file and writes the result as a sibling JPEG named
 * from the source path plus "-output". Unless it is saved, the file lasts only until the activity
 * stops.
 */
public class ImageEffects extends ActionBarActivity {

	/**
	 * The view, pipeline, input and screen endpoint are replaced on every rebuild.
	 */
	private ImageResourceInput imageIn;
	private ScreenEndpoint screen;
	private SeekBar seek;
	/**
	 * Base path without extension; the rest of the class refers to the file as newImageName +
	 * ".jpg".
	 */
	String newImageName;
	String imageName;
	/**
	 * Filters in the order they were added; only the last one is retuned by the seek bar.
	 */
	private List<BasicFilter> filters = new ArrayList<BasicFilter>();
	private FastImageProcessingView view;
	private FastImageProcessingPipeline pipeline;
	private LinearLayout imgContent;
	/**
	 * out_w and out_h are the sampled image size, used as the render size of the JPEG endpoint.
	 */
	private int out_w;
	/**
	 * The R.array.filters index of the most recently added effect, which tells redoLastFilter what
	 * to rebuild.
	 */
	private int lastFilterType = 0;
	private int out_h = 0;
	private int insample = 1;
	private boolean saved = false;

	GTPhotoAlbums3DApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_effects);

		setProgressBarIndeterminate(true);
		setProgressBarIndeterminateVisibility(true);

		Intent intent = getIntent();
		// The "image" extra is required: with no extras bundle, getExtras returns null and this
		// throws.
		imageName = intent.getExtras().getString("image");

		// The path must contain a dot; for example, "/p/a.png" gives the base "/p/a" and the name
		// "/p/a-output".
		String imagebase = imageName.substring(0, imageName.lastIndexOf("."));
		newImageName = imagebase + "-output";

		File therealfile = new File(newImageName + ".jpg");
		boolean exists = therealfile.exists();
		int count = 1;
		// Probes numbered names from 1 upward; if a-output.jpg and a-output1.jpg both exist, the
		// loop settles on a-output2.
		while (exists) {
			newImageName = imagebase + "-output" + Integer.toString(count);
			exists = new File(newImageName + ".jpg").exists();
			count++;
		}

		seek = (SeekBar) findViewById(R.id.seek);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags count. A progress of 50 gives a strength of 0.5.
				if (fromUser) {
					float strength = (float) progress / 100;
					ImageEffects.this.redoLastFilter(strength);
				}
			}
		});

		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		imgContent = (LinearLayout) findViewById(R.id.imgContent);

		app = (GTPhotoAlbums3DApplication) getApplication();

		content.setBackgroundResource(app.BACKGROUND_RESOURCE);
		// Both branches colour the action bar. From API 21 on, the status bar is also coloured,
		// which needs the system-bar flag set and the translucent flag cleared.
		if (Build.VERSION.SDK_INT <= 20)
			getSupportActionBar()
					.setBackgroundDrawable(new ColorDrawable(app.TOPBAR_COLOR1));
		else {
			getSupportActionBar()
					.setBackgroundDrawable(new ColorDrawable(app.TOPBAR_COLOR1));
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(app.TOPBAR_COLOR2);
		}

		// The dialog returns at once and its clicks arrive later on the main thread, so the sizes
		// computed below are set before addFilter can use them.
		showAddFilter();

		setProgressBarIndeterminateVisibility(false);

		// halve the decoded size until it roughly fits the screen
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the dimensions, with no pixel memory.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(imageName, options);
		int w = options.outWidth;
		int h = options.outHeight;
		// For example, a 4000x3000 image on a 1080x1920 screen halves once to 2000x1500, with
		// inSampleSize 2, because 1500 * 1.2 no longer exceeds 1920.
		while (w * 1.2 > dm.widthPixels && h * 1.2 > dm.heightPixels) {
			w /= 2;
			h /= 2;
			options.inSampleSize *= 2;
		}

		out_w = w;
		out_h = h;

		insample = options.inSampleSize;

	}

	/**
	 * Rebuilds the whole pipeline from a fresh decode. Every filter before the last is reused as
	 * stored; only the last is rebuilt from lastFilterType at the new strength and stored back
	 * into the list, so it keeps that strength when another filter is added.
	 */
	private void redoLastFilter(float strength) {
		view = new FastImageProcessingView(this);
		pipeline = new FastImageProcessingPipeline();
		view.setPipeline(pipeline);

		imgContent.removeAllViews();
		imgContent.addView(view);

		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = insample;
		try {
			bmp = BitmapFactory.decodeFile(imageName, options);
		} catch (Exception e) {
		}
		try {
			imageIn = new ImageResourceInput(view, bmp);
		} catch (Exception e) {
		}

		// Each rebuild makes a new endpoint with the same name, so the latest render replaces the
		// file.
		JPGFileEndpoint imageOut = new JPGFileEndpoint(this, true, newImageName,
				false);
		imageOut.setRenderSize(out_w, out_h);

		screen = new ScreenEndpoint(pipeline);

		int num = filters.size();
		for (int i = 0; i < num; i++) {
			BasicFilter filter = filters.get(i);
			// the last filter is rebuilt with the new strength
			if (i == num - 1) {
				switch (lastFilterType) {
				case 0:
					// Strength is used as is by Toon, Vignette and Brightness, doubled by Sharpen,
					// Contrast and Saturation, and ignored by Sepia and GreyScale.
					filter = new ToonFilter(strength, 10f);
					break;
				case 1:
					filter = new SepiaFilter();
					break;
				case 2:
					filter = new GreyScaleFilter();
					break;
				case 3:
					filter = new VignetteFilter(
							new PointF(0.5f, 0.5f),
							new float[] { 0.3f, 0.8f, 0.3f },
							strength, 0.75f);
					break;
				case 4:
					filter = new SharpenFilter(strength * 2);
					break;
				case 5:
					filter = new BrightnessFilter(strength);
					break;
				case 6:
					filter = new ContrastFilter(strength * 2);
					break;
				case 7:
					filter = new SaturationFilter(strength * 2);
					break;
				case 8:
					// Strength divides the hue value: 0.5 gives 6.28, and a strength of 0 gives
					// positive infinity under float division.
					filter = new HueFilter(3.14f / strength);
					break;
				}
				filters.set(i, filter);
				
			}
			// Every filter takes the input directly and renders to both outputs.
			imageIn.addTarget(filter);

			filter.addTarget(imageOut);
			filter.addTarget(screen);
		}
		// The input is registered as the root only after all targets are wired, and rendering then
		// starts.
		pipeline.addRootRenderer(imageIn);

		pipeline.startRendering();
	}

	/**
	 * New effects start at strength 0.5; for example, ContrastFilter gets 1.0.
	 */
	private void addFilter(int filterType) {
		addFilter(filterType, 0.5f);
	}

	private void addFilter(int filterType, float strength) {
		view = new FastImageProcessingView(this);
		pipeline = new FastImageProcessingPipeline();
		view.setPipeline(pipeline);

		imgContent.removeAllViews();
		imgContent.addView(view);

		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = insample;
		try {
			bmp = BitmapFactory.decodeFile(imageName, options);
		} catch (Exception e) {
		}
		try {
			imageIn = new ImageResourceInput(view, bmp);
		} catch (Exception e) {
		}
		
		// Stays null for a type outside 0 to 8.
		BasicFilter filter = null;

		switch (filterType) {
		case 0:
			filter = new ToonFilter(strength, 10f);
			break;
		case 1:
			filter = new SepiaFilter();
			break;
		case 2:
			filter = new GreyScaleFilter();
			break;
		case 3:
			filter = new VignetteFilter(
					new PointF(0.5f, 0.5f),
					new float[] { 0.3f, 0.8f, 0.3f },
					strength, 0.75f);
			break;
		case 4:
			filter = new SharpenFilter(strength * 2);
			break;
		case 5:
			filter = new BrightnessFilter(strength);
			break;
		case 6:
			filter = new ContrastFilter(strength * 2);
			break;
		case 7:
			filter = new SaturationFilter(strength * 2);
			break;
		case 8:
			filter = new HueFilter(3.14f / strength);
			break;
		}

		// Recorded so later seek bar moves rebuild this type.
		lastFilterType = filterType;

		JPGFileEndpoint imageOut = new JPGFileEndpoint(this, true, newImageName,
				false);
		imageOut.setRenderSize(out_w, out_h);

		screen = new ScreenEndpoint(pipeline);

		filters.add(filter);

		// Earlier filters are reused with the strengths they were stored with.
		for (BasicFilter currentFilter : filters) {
			imageIn.addTarget(currentFilter);
			currentFilter.addTarget(imageOut);
			currentFilter.addTarget(screen);
		}

		pipeline.addRootRenderer(imageIn);

		pipeline.startRendering();
	}

	public void showAddFilter() {
		new AlertDialog.Builder(this) .
				setItems(app.getResources().getStringArray(R.array.filters), new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialogInterface,
							int i) {
						ImageEffects.this.addFilter(i);
						dialogInterface.dismiss();
					}
			})
				.setTitle("Add effect")
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialogInterface,
							int i) {
						dialogInterface.dismiss();
					}
				})
				.show();

	}

	/**
	 * The View parameter fits a layout onClick handler. saved is set first so that the onStop
	 * after finish keeps the file.
	 */
	public void saveAndClose(View v) {

		saved = true;

		// The scan broadcast adds the new file to the media store so that album queries can find
		// it.
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(newImageName + ".jpg");
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);

		android.app.AlertDialog msg = new android.app.AlertDialog.Builder(this).create();
		msg.setTitle("Image effects");
		msg.setMessage("Image has been saved! The image may not appear immediately in the album - reload the album after awhile.");
		msg.setIcon(new IconDrawable(this, Iconify.IconValue.fa_info_circle).color(Color.WHITE)
				.sizeDp(20));
		msg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) 
			{
				dialog.dismiss();
				// RESULT_OK is set only when the dialog's close button is pressed.
				ImageEffects.this.setResult(RESULT_OK);
				ImageEffects.this.finish();
			}
		});
		msg.show();
	}

	public void cancel(View v) {
		this.setResult(RESULT_CANCELED);
		try {
			// This is repeated harmlessly by onStop, because saved stays false; deleting a missing
			// file just returns false.
			new File(newImageName + ".jpg").delete();
		} catch (Exception e) {
		}
		ImageEffects.this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the app-wide visibility flag true while this screen is in front.
		GTPhotoAlbums3DApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GTPhotoAlbums3DApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The output file is deleted whenever the activity stops without saving: after
		// cancelling or leaving the screen.
		if (!saved) {
			try {
				new File(newImageName + ".jpg").delete();
			} catch (Exception e) {
			}
		}
	}
}
