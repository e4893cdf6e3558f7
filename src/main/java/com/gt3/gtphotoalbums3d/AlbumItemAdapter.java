/*
 * Backs the album grid with data prepared up front. The constructor copies each album map's name,
 * label and path into arrays and loads every thumbnail at once. For each thumbnail it tries the
 * app's memory cache, then its disk cache, then decodes the file with downsampling and EXIF
 * rotation. getView only binds the stored label and bitmap to a recycled or newly inflated item
 * view, and callers look albums up by position through getName and getPath.
 */
package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class AlbumItemAdapter extends BaseAdapter {

	private GTPhotoAlbums3DApplication app = null;
	private int count = 0;
	private Bitmap thumbs[];
	private String names[];
	private String fullNames[];
	private String paths[];
	private static final int SAMPLE_SIZE = 2;

	/**
	 * Maps EXIF orientation codes to clockwise degrees: 6 gives 90, 3 gives 180 and 8 gives 270.
	 * Any other code, including the default 1, gives 0.
	 */
	private static int exifToDegrees(int exifOrientation) {        
		if(exifOrientation == 6) {
			return 90;
		} else if(exifOrientation == 3) {
			return 180;
		} else if(exifOrientation == 8) {
			return 270;
		}			
		return 0;
	}//exifToDegrees
	
	public AlbumItemAdapter(Context context, List<HashMap<String, String>> items, 
			int resource, String[] from, int[] to) {
		app = (GTPhotoAlbums3DApplication)context.getApplicationContext();
		count = items.size();
		thumbs = new Bitmap[items.size()];
		names = new String[items.size()];
		paths = new String[items.size()];
		fullNames = new String[items.size()];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = SAMPLE_SIZE;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		int rotationInDegrees = 0;
		for(int i=0;i<items.size();i++) {						
			try {
				// The tile's texts and path are taken first, so a thumbnail that cannot be read
				// leaves only the picture empty.
				names[i] = items.get(i).get("name");
				paths[i] = items.get(i).get("albumPath");
				fullNames[i] = items.get(i).get("fullName");
				String thumbId = items.get(i).get("randomImageThumbId");
				if(thumbId != null) {
					String imageName = thumbId;							
					BitmapDrawable memth = app.imageCache.getBitmapFromMemCache(imageName);
					if(memth != null) {
						thumbs[i] = memth.getBitmap();
					} else {
						thumbs[i] = app.imageCache.getBitmapFromDiskCache(imageName);		
						if(thumbs[i] == null) {
							// This first decode reads only the image size, with no pixels.
							options.inJustDecodeBounds = true;
							options.inSampleSize = 1;
							BitmapFactory.decodeFile(imageName, options);
							int width = options.outWidth;
							int height = options.outHeight;
							options.inSampleSize = 1;
							// Halves both sides until either one drops to 400 or below. For
							// example, 1600x1200 becomes 800x600 and then 400x300, so inSampleSize
							// ends at 4.
							while(width > 400 && height > 400) {
								width /= 2;
								height /= 2;
								options.inSampleSize *= 2;
							}//while
							options.inJustDecodeBounds = false;
				        	thumbs[i] = BitmapFactory.decodeFile(imageName, options);
				        	// EXIF is read from the same file and the decoded bitmap is turned
				        	// upright. Without an orientation tag the default 1 maps to 0 degrees
				        	// and the bitmap is left as is.
				        	ExifInterface exif = new ExifInterface(imageName);
				        	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				        	rotationInDegrees = exifToDegrees(orientation);
				        	if(rotationInDegrees != 0) {
								Matrix matrix = new Matrix();
						        matrix.postRotate(rotationInDegrees);		        
						        Bitmap rotatedBitmap = Bitmap.createBitmap(thumbs[i], 0, 0, thumbs[i].getWidth(), 
						        		thumbs[i].getHeight(), matrix, true);
								thumbs[i] = rotatedBitmap;
				        	}//if
						}//if
					}//if
				}//if
			} catch(Exception e) {
				e.printStackTrace();
			}
		}//for
	}//constructor

	@Override
	public int getCount() {
		return count;
	}//getCount
	
	public String getName(int position) {
		return names[position];
	}//getName
	
	public String getPath(int position) {
		return paths[position];
	}//getPath

	@Override
	public Object getItem(int position) {
		// Albums are looked up through getName and getPath; getItem and getItemId return no real
		// data.
		return null;
	}//getItem

	@Override
	public long getItemId(int position) {
		return 0;
	}//getItemId

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater li = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.albums_item, parent, false);
		}
		// Assumes albums_item has a RelativeLayout root, with the image as its first child and the
		// label as its second.
		ImageView img = (ImageView)((RelativeLayout)convertView).getChildAt(0);
		TextView text = (TextView)((RelativeLayout)convertView).getChildAt(1);
		text.setText(fullNames[position]);
		img.setImageBitmap(thumbs[position]);
		return convertView;
	}//getView

}//AlbumItemAdapter
