/*
 * Supplies the page count and page textures to CurlView by drawing album images from ImageItem3D
 * into page bitmaps. updatePage sets the page color from preferences, then asks loadBitmap for one
 * image on a single-sided page, or for a pair of images with the back one mirrored on a two-sided
 * page. loadBitmap scales each image to fit, frames it with a dark border on a white RGB_565
 * bitmap, and puts the extra margin on a side chosen by PAGE. getInstance shares one instance,
 * whose margins come from the first Context's density.
 */
package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

//********************************************************************** 
//* PageProvider
//**********************************************************************
public class PageProvider implements CurlView.PageProvider
{
	private Context ctx;
	/**
	 * Created by the first getInstance call and reused after that; any Context passed to later
	 * calls is ignored.
	 */
	private static PageProvider instance = null; 	
	private ImageItem3D images3D;
	private GTPhotoAlbums3DApplication app;
	
	private int margin = 4;
	private int marginPlus = 10;
	
	/**
	 * Sets where loadBitmap puts the extra marginPlus gap: on the right for LEFT, on the left for
	 * RIGHT, and twice on the left for SINGLE.
	 */
	private static enum PAGE { LEFT, RIGHT, SINGLE }	
	
	
	//******************************************************************
	//* Constructor & getInstance
	//******************************************************************
	public PageProvider(Context ctx)
	{
		this.ctx = ctx;
		
		//get the images3D instance
		images3D = ImageItem3D.getInstance(ctx);
		
		//margin 
		margin = Tools.dipToPixels(4, ctx);
		marginPlus = Tools.dipToPixels(10, ctx);
		
		//get the application
		app = (GTPhotoAlbums3DApplication) ctx.getApplicationContext();
	}


	public static PageProvider getInstance(Context ctx)
	{
        // Builds the shared instance on first use; images3D is captured at that point, so every
        // later call works with that same ImageItem3D reference.
        if (instance == null) instance = new PageProvider(ctx);
        return instance;
	}
	
	
	//******************************************************************
	//* getPageCount
	//******************************************************************
     @Override
     public int getPageCount() 
     {
         return images3D.getCount();
     }
     
  
     
	//******************************************************************
	//* loadBitmap
	//******************************************************************
     private Bitmap loadBitmap(int width, int height, int index, PAGE page)
     {
         Bitmap b = null;
         
         try {
        	// RGB_565 uses 2 bytes per pixel; if allocation fails, including with
        	// OutOfMemoryError, b stays null, a toast shows, and loadBitmap returns null.
        	b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
         } catch (Exception | OutOfMemoryError e) {
        	 b = null;
        	 Toast.makeText(ctx, "Cannot load image... insufficient memory!", Toast.LENGTH_LONG).show();
         }
         
         //get the bitmap
         Bitmap got = null;
         Canvas c = null;
         if (b != null)
         {
	         b.eraseColor(0xFFFFFFFF);
	         c = new Canvas(b);
	         
	         try {
	        	 // Any exception while fetching the image leaves got null, so the blank bitmap is
	        	 // recycled and null is returned.
	        	 got = images3D.getBitmap(index);
	         } catch (Exception e) {
	        	 got = null;
	         }
         }
         
         //foreground image
         if (got != null)
         {
        	 //local vars
        	 boolean go = true;
        	 Drawable d = null;

        	 //get the drawable
        	 try {
	        	 d = new BitmapDrawable(ctx.getApplicationContext().getResources(), got);
        	 } catch (Exception e) {
        		 Toast.makeText(ctx, "Cannot load image... insufficient memory!", Toast.LENGTH_LONG).show();
        		 go = false;
        	 }
        	 
        	 if (go == true)
        	 {
	        	 int border = 1;
	        	 
	        	 //using a rectangle
	        	 Rect r = null;
	        	 
	        	 //left
	        	 if (page == PAGE.LEFT)
	        	 {
	        		 // Worked example with margin 4 and marginPlus 10 on a 400x300 page: LEFT
	        		 // gives (4,4,386,296), a 382x292 box, and an 800x600 image first fits by
	        		 // width as 380x285, since 285 is within 290.
	        		 r = new Rect(margin, margin, width - margin - marginPlus, height - margin);
	        	 }
	        	 else if (page == PAGE.RIGHT)
	        	 {
	        		 r = new Rect(margin + marginPlus, margin, width - margin, height - margin);
	        	 }
	        	 else
	        	 {
	        		 r = new Rect(margin + marginPlus * 2, margin, width - margin, height - margin);
	        	 }
	        	 
	        	 int w, h;
	        	 
	        	 //use the max width of the cell size
	        	 w = r.width() - 2;
	             // Fit by width first, then fall back to height: a 300x900 image in that box gives
	             // h = 1140, which is over 290, so h = 290 and w = 290*300/900 = 96 with integer
	             // division.
	             h = w * d.getIntrinsicHeight() / d.getIntrinsicWidth();
	            
	        	 if (h > r.height() - 2)
	        	 {
	        		h = r.height() - 2;
	 	            w = h * d.getIntrinsicWidth() / d.getIntrinsicHeight();
	        	 }
	             
	             // Centers the image and widens the box by one border pixel on each side: for
	             // 380x285 in the 382x292 box, left = 4 + 1 - 1 = 4, right = 386, top = 4 + 3 - 1
	             // = 6, bottom = 293.
	             r.left += ((r.width() - w) / 2) - border;
	             r.right = r.left + w + border + border;
	             
	             r.top += ((r.height() - h) / 2) - border;
	             r.bottom = r.top + h + border + border;

	             //draw the border
	             Paint p = new Paint();
	 			 p.setColor(0xFF222222);
	             c.drawRect(r, p);
	             
	             // Shrinks the box back by the border, so the image draws at (5,7,385,292) inside
	             // a 1 px dark frame.
	             r.left += border;
	             r.right -= border;
	             r.top += border;
	             r.bottom -= border;
	             
	             //draw the image
	             d.setBounds(r);
	             d.draw(c);
        	 } else {
        		 b = null;
        	 }
         }    
         else
         {
        	 //recycle the bitmap
        	 if (b != null && !b.isRecycled()) b.recycle();
        	 b = null;
         }
         
         return b;
     }

     
	//******************************************************************
	//* updatePage
	//******************************************************************
     @Override
     public void updatePage(CurlPage page, int width, int height, int index, boolean bothSides)
     {
    	 //set the page color (front & back) from the preferences
       	 int pageColorIndex = Integer.parseInt(app.prefs.getString("3dviewPageColor", "1"));
 		 // The preference holds an index as a string (default "1") into the tdviewPageColor_hex
 		 // array, and both sides get that color.
 		 int color = app.res.getIntArray(R.array.tdviewPageColor_hex)[pageColorIndex];
    	 page.setColor(color, CurlPage.SIDE_FRONT);
    	 page.setColor(color, CurlPage.SIDE_BACK);
    	 
    	 //create the bitmaps
    	 try
    	 {
    		 //load the correct bitmaps for two sided flipping
	         if (bothSides)
	         {
	        	 //handle bit maps
	        	 Bitmap b1 = null, b2 = null;
	        	 
	        	 //handle both cases
	        	 if (index % 2 == 0)
	        	 {
	        		 // Even index: the front shows image index and the back shows index + 1, so
	        		 // sheets pair images (0,1), (2,3) and so on; index 4 uses images 4 and 5.
	        		 b1 = loadBitmap(width, height, index, PAGE.RIGHT);
	        		 Bitmap temp = loadBitmap(width, height, index + 1, PAGE.LEFT);
	        		 
	        		 //apply a mirror transform to the second bitmap
	        		 if (temp != null && temp.getWidth() > 0)
	        		 {
	        			 Matrix m = new Matrix();
	        			 m.setScale(-1, 1);
	        			 // Horizontal mirror: scale(-1,1) maps x to -x, then translating by the
	        			 // width brings it back into range, so x = 0 lands at the width and x =
	        			 // width lands at 0; the mirrored copy is kept and the source is recycled.
	        			 m.postTranslate(temp.getWidth(), 0);
	        			 b2 = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), m, true);
	        			 
	        			 //release memory
			        	 if (temp != null && !temp.isRecycled()) temp.recycle();
	        		 }
	        		 
	        	 }
	        	 else
	        	 {
	        		 // Odd index: the same pair reached from its second image; index 5 loads image
	        		 // 4 on the front and image 5 on the back.
	        		 b1 = loadBitmap(width, height, index - 1, PAGE.RIGHT);
	        		 Bitmap temp = loadBitmap(width, height, index, PAGE.LEFT);

	        		 //apply a mirror transform to the second bitmap
	        		 if (temp != null && temp.getWidth() > 0)
	        		 {
	        			 Matrix m = new Matrix();
	        			 m.setScale(-1, 1);
	        			 m.postTranslate(temp.getWidth(), 0);
	        			 b2 = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), m, true);
	        			 
	        			 //release memory
			        	 if (temp != null && !temp.isRecycled()) temp.recycle();
	        		 }
	        		 
	        	 }
	        	 
	        	 //set the front texture
	        	 if (b1 != null) page.setTexture(b1, CurlPage.SIDE_FRONT);
	        	 
	        	 //set the back texture
	        	 if (b2 != null) page.setTexture(b2, CurlPage.SIDE_BACK);
	         }
	         else
	         {
	        	 Bitmap b1 = loadBitmap(width, height, index, PAGE.SINGLE);
	        	 // Single-sided pages use the SINGLE layout and set the front texture even when
	        	 // loadBitmap returned null.
	        	 page.setTexture(b1, CurlPage.SIDE_FRONT);
	         }
    	 }
    	 catch (Exception e)
    	 {
    		 // Any exception while loading or mirroring ends up here, leaving in place whatever
    		 // textures were already set.
    		 Toast.makeText(ctx, "Cannot create images... insufficient memory!", Toast.LENGTH_LONG).show();
    	 }

     }
     
}
