/*
 * Static helpers for a photo album app, with no shared state. Two methods pick a power-of-two
 * decode sample size from the image bounds in BitmapFactory.Options, bounded by the requested size
 * and a device limit. Others convert dp to pixels or apply a boolean from the application's shared
 * preferences to a window or action bar; those need the context's application object to be
 * GTPhotoAlbums3DApplication. The rest show close-only dialogs or a dialog that opens a store
 * listing, format byte counts, and copy files.
 */
package com.gt3.gtphotoalbums3d;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Tools {
    /*
     * calculates best inSampleSize for image
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        // Stays 1 when the image already fits, or when outHeight and outWidth are zero or
        // negative, because the loop then never runs.
        int inSampleSize = 1;

        int MAX_HEIGHT = 2048;
        int MAX_WIDTH = 2048;
        //check max supported bitmap size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The Canvas limits are read only on API 14 and newer; older devices keep the 2048
            // default.
            Canvas canvas = new Canvas();
            MAX_HEIGHT = canvas.getMaximumBitmapHeight();
            MAX_WIDTH = canvas.getMaximumBitmapWidth();
        }

        // Caps the limit at 4096 even when the canvas reports a larger size.
        if (MAX_HEIGHT > 4096) MAX_HEIGHT = 4096;
        if (MAX_WIDTH > 4096) MAX_WIDTH = 4096;

        //cut calculation when inSampleSize reaches 100
        while ((height > reqHeight || width > reqWidth || height > MAX_HEIGHT || width > MAX_WIDTH) && inSampleSize < 100) {
            // Halving continues while either side exceeds its requested size or the limit. For
            // example, 4000x3000 with 1000x1000 requested becomes 2000x1500 and then 1000x750,
            // returning 4. The bound below 100 lets 64 double once more, so the largest result is
            // 128.
            inSampleSize *= 2;
            height = height / 2;
            width = width / 2;
        }

        return inSampleSize;
    }

    /*
     * calculates best inSampleSize for image - normally bigger
     */
    public static int calculateInBiggerSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        int MAX_HEIGHT = 2048;
        int MAX_WIDTH = 2048;
        //try to check max supported texture size by GPU
        try {
            int[] maxSize = new int[1];
            // The queried texture size replaces the 2048 default only if it is at least 1024. A
            // smaller value or an exception keeps 2048.
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

            if (maxSize[0] >= 1024) {
                MAX_HEIGHT = maxSize[0];
                MAX_WIDTH = maxSize[0];
            }
        } catch (Exception ex) {
            //keep default size if the query fails
        }

        if (MAX_HEIGHT > 4096) MAX_HEIGHT = 4096;
        if (MAX_WIDTH > 4096) MAX_WIDTH = 4096;

        //cut calculation when inSampleSize reaches 100
        while (((height > reqHeight && width > reqWidth) || height > MAX_HEIGHT || width > MAX_WIDTH) && inSampleSize < 100) {
            // Unlike calculateInSampleSize, the requested-size test needs both sides to exceed, so
            // halving stops once either side fits. For example, 4000x3000 with 2500x1000 requested
            // stops at 2000x1500 and returns 2, where calculateInSampleSize returns 4.
            inSampleSize *= 2;
            height = height / 2;
            width = width / 2;
        }

        return inSampleSize;
    }
	
	/*
	 * convert dip value to pixels
	 * 
	 * Example: textSize = dipToPixels(28, context);
	 * 
	 */
	public static int dipToPixels(float size, Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // applyDimension returns a float and the cast truncates it; 28 dp at density 1.33 gives
        // 37.24, returned as 37.
        int adjustedPixelSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, dm);

        return adjustedPixelSize;
    }
	
	//set screen lock option 
    //true if screen should be not turn off
    public static void keepScreenOn(Context ctx, Window win, String prefName) {
    	keepScreenOn(ctx, win, prefName, false);
    }
    public static void keepScreenOn(Context ctx, Window win, String prefName, boolean defaultValue) {
    	//use application prefs
    	GTPhotoAlbums3DApplication   appState;
        // The cast throws ClassCastException if the application object is not
        // GTPhotoAlbums3DApplication.
        appState = ((GTPhotoAlbums3DApplication)ctx.getApplicationContext());
        SharedPreferences prefs = appState.prefs;
    	// A preference key that is not stored yields defaultValue, which the three-argument
    	// overload sets to false.
    	boolean retValue = prefs.getBoolean(prefName, defaultValue);
    	
    	if (retValue) {
    		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// The flag is cleared explicitly so that turning the preference off undoes an earlier
			// call that set it.
			win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }
    
    //set show FullScreen option 
    //true if screen should be full screen mode
    public static void showFullScreen(Context ctx, Window win, String prefName) {
    	showFullScreen(ctx, win, prefName, false);
    }
	public static void showFullScreen(Context ctx, Window win, String prefName, boolean defaultValue) {
    	//use application prefs
    	GTPhotoAlbums3DApplication   appState;
        // The cast and lookup follow the same pattern as keepScreenOn, but read a different
        // preference name.
        appState = ((GTPhotoAlbums3DApplication)ctx.getApplicationContext());
        SharedPreferences prefs = appState.prefs;
        boolean retValue = prefs.getBoolean(prefName, defaultValue);
    	
    	if (retValue) {
    		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
    }   
    //set show ActionBar option 
    //true if action bar should be shown
    public static void showActionBar(Context ctx, ActionBar actionBar, String prefName) {
    	// Unlike the screen options, the action bar is shown when the preference is missing.
    	showActionBar(ctx, actionBar, prefName, true);
    }	
    public static void showActionBar(Context ctx, ActionBar actionBar, String prefName, boolean defaultValue) {
    	//use application prefs
    	GTPhotoAlbums3DApplication   appState;
        appState = ((GTPhotoAlbums3DApplication)ctx.getApplicationContext());
        SharedPreferences prefs = appState.prefs;
        boolean retValue = prefs.getBoolean(prefName, defaultValue);
    	
    	if (retValue) {
    		actionBar.show();
		} else {
			actionBar.hide();
		}
    }
    
    //show tooltip (Help) alert
	public static void showTooltip(Context ctx, int resourceContent) {
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The layout's root must be a LinearLayout or the cast fails. It is inflated without a
		// parent because the dialog hosts it.
		LinearLayout lay2 = (LinearLayout) li.inflate(resourceContent, null);
		
		AlertDialog msg = new AlertDialog.Builder(ctx).create();
		msg.setTitle(ctx.getString(R.string.tooltipsTitle));
		msg.setView(lay2);
		// The info icon is drawn from the Iconify font in dark gray at 20 dp, the same as in
		// onlyInPro.
		msg.setIcon(new IconDrawable(ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
		
		// set button
	    msg.setButton(AlertDialog.BUTTON_NEUTRAL, ctx.getResources().getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	    });
		
		msg.show();
	}
    
	//standard alert
	public static void alert(Context ctx, int MessageTitle, String MessageBody, int MessageIcon) {		
		// This overload takes the title as a string resource id; the one below takes a literal
		// string. Both show a single Close button that dismisses the dialog.
		AlertDialog msg = new AlertDialog.Builder(ctx).create();
		msg.setTitle(MessageTitle);
		msg.setMessage(MessageBody);
		msg.setIcon(MessageIcon);
		
		// set button
	    msg.setButton(AlertDialog.BUTTON_NEUTRAL, ctx.getResources().getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	    });
		
		msg.show();
	}
	
	public static void alert(Context ctx, String MessageTitle, String MessageBody, int MessageIcon) {		
		AlertDialog msg = new AlertDialog.Builder(ctx).create();
		msg.setTitle(MessageTitle);
		msg.setMessage(MessageBody);
		msg.setIcon(MessageIcon);
		
		// set button
	    msg.setButton(AlertDialog.BUTTON_NEUTRAL, ctx.getResources().getString(R.string.buttonClose), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	    });
		
		msg.show();
	}
	
	public static String bytesToHuman(Long bytes) {
        String rets;
        // Sizes above 1,000,000 bytes are divided by 1,048,576 and rounded to two decimals;
        // 1,500,000 gives "1.43 MB". Smaller sizes use integer division by 1024, so 999,999 gives
        // "976 KB". A null argument throws on unboxing.
        if (bytes > 1000000) {
            float mbytes =  ((float)bytes / 1048576);
            BigDecimal bd = new BigDecimal(mbytes).setScale(2, RoundingMode.HALF_EVEN);
            
            //1.048.576 bytes = 1 MB
            rets = bd.toString() + " MB";
        } else {
            rets = Integer.toString((int)(bytes / 1024)) + " KB";
        }
        
        return rets;
    }
	
	/*
     * copy file
     * 
     * input:
     *  inName - path to input file
     *  outName - path to output file
     * 
     * return: is ok
     */
    public static boolean copyFile(String inName, String outName) {
        // Returns false if opening, reading or writing throws; the output may then be partly
        // written. Both streams are closed either way.
        boolean corect = true;
        
        try (FileInputStream in = new FileInputStream(inName);
             FileOutputStream out = new FileOutputStream(outName)) {
            
            // A 256 KB buffer is used. Only the i bytes returned by each read are written, because
            // the last read may be partial; -1 marks the end of the input.
            byte[] buf = new byte[256 * 1024];
            int i;    
            while ((i = in.read(buf)) != -1){
                out.write(buf, 0, i);
            }
        } catch (Exception ex) {
            corect = false;
        }
        
        return corect;
    }
    
    //
    // Info that this function is only included in PRO
    //
    public static void onlyInPro(final Context ctx, GTPhotoAlbums3DApplication app) {
    	// Falls back to the album-thumbnail message as the explanatory text.
    	onlyInPro(ctx, app, app.getResources().getString(R.string.gen_onlypro_albumthumb));
    }
    public static void onlyInPro(final Context ctx, GTPhotoAlbums3DApplication app, String mssg) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
    	alert.setTitle(R.string.gen_onlypro_title);
    	String msgTxt = mssg;
    	// A blank line separates the caller's message from the common second paragraph.
    	msgTxt = msgTxt + "\n\n";
    	msgTxt = msgTxt + app.getResources().getString(R.string.gen_onlypro_content2);
    	alert.setMessage(msgTxt);
    	alert.setIcon(new IconDrawable(ctx, Iconify.IconValue.fa_info_circle).color(Color.DKGRAY).sizeDp(20));
    	
    	alert.setNegativeButton(R.string.buttonNo, new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface dialog, int whichButton) {
    	        dialog.cancel();
    	      }
    	});
    	
    	alert.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
  	      public void onClick(DialogInterface dialog, int whichButton) {
  	    	//open store
  	    	final String appPackageName = "com.gt3.gtphotoalbums3dpro";
  	    	try {
  	    	    // The market scheme opens the store app. If no activity handles it, the web store
  	    	    // page is opened in a browser instead.
  	    	    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
  	    	} catch (ActivityNotFoundException anfe) {
  	    	    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
  	    	}
  	    	
  	        dialog.dismiss();
  	      }
      });
    	
    	alert.show();
	}
    
}
