/*
 * Supplies grid cells for an album's thumbnails, each a square image with a checkbox shown in
 * selection mode. add appends to four parallel lists (names, file names, check states,
 * orientations) that stay index-aligned; getView binds a new or recycled cell and starts a
 * BitmapWorkerTask for it. The task takes the thumbnail from app.imageCache memory, then disk,
 * then decodes the file, and onPostExecute shows it only if the cell still shows the same file.
 * Setting noLongerVisible makes running tasks stop and drop their results.
 */
package com.gt3.gtphotoalbums3d;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;

public class ImageViewListAdapter extends BaseAdapter {

    /**
     * Child views kept in the cell's tag so findViewById runs only on inflation.
     */
    static class ViewHolderItem {
        ImageView img;
        CheckBox  cbBox;
    }

    /**
     * Names returned by getName and passed to getImageNameById; the file path is built from
     * nameList instead.
     */
    private ArrayList<String>  itemList = new ArrayList<String>();

    private ArrayList<String>  nameList = new ArrayList<String>();

    /**
     * Check state per position, which the checkbox is reset from on every bind.
     */
    public  ArrayList<Boolean> checkList = new ArrayList<Boolean>();

    public  ArrayList<Integer> orientations = new ArrayList<Integer>();

    /**
     * Side of a square cell in pixels; thumbnails are sampled down towards it.
     */
    private int CELL_SIZE = 0;

    private boolean selectionMode = false;

    private Context ctx=null;

    /**
     * Checked by every BitmapWorkerTask between steps; once true, tasks return null and leave the
     * view untouched.
     */
    public boolean noLongerVisible = false;

    private GTPhotoAlbums3DApplication app;

    private IconDrawable placeholder;
    private IconDrawable imgError;

    public ImageViewListAdapter(Context context, int cellSize) {
        app = (GTPhotoAlbums3DApplication) context.getApplicationContext();
        CELL_SIZE = cellSize;
        ctx=context;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryClass();
        placeholder   = new IconDrawable(ctx, Iconify.IconValue.fa_image).color(Color.DKGRAY).sizeDp(32);
        imgError      = new IconDrawable(ctx, Iconify.IconValue.fa_times).color(Color.DKGRAY).sizeDp(36);
    }

    public Boolean getCheck(int position){
        return checkList.get(position);
    }

    public String getName(int position){
        return itemList.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    public void add(String name, String realName)
    {
        add(name, 0, realName);
    }

    /**
     * Appends to all four lists together so one position indexes the same image in each; checks
     * start unchecked.
     */
    public void add(String name, int orientation, String realName)
    {
        itemList.add(name);
        nameList.add(realName);
        checkList.add(false);
        orientations.add(orientation);
    }

    public void enableSelectionMode() {
        selectionMode = true;
    }

    public void disableSelectionMode() {
        selectionMode=false;
    }

    public boolean getSelectionMode() {
        return selectionMode;
    }

    @Override
    public int getCount()
    {
        return itemList.size();
    }

    /**
     * Collects checked positions, then passes each itemList name through
     * app.albums.images.getImageNameById; with nothing checked the array is empty.
     */
    public String[] getSelectedItems()
    {
        ArrayList<Integer> selected = new ArrayList<Integer>();
        for (int i=0; i< checkList.size(); i++) {
            if( checkList.get(i) ){
                selected.add(i);
            }
        }
        String[] result = new String[selected.size()];
        for(int i=0;i< selected.size();i++) {
            result[i] = app.albums.images.getImageNameById(getName(selected.get(i)));
        }
        return result;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // New params are built per bind, so the height chosen below applies to reused cells too.
        AbsListView.LayoutParams cellParams = new AbsListView.LayoutParams(CELL_SIZE, CELL_SIZE);
        ViewHolderItem viewHolder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.album_view_list_item, parent, false);
            viewHolder = new ViewHolderItem();
            convertView.setTag(viewHolder);
            viewHolder.img = (ImageView)convertView.findViewById(R.id.imgView);
            viewHolder.img.setScaleType(ImageView.ScaleType.CENTER);
            viewHolder.img.setImageDrawable(placeholder);
            viewHolder.cbBox = (CheckBox)convertView.findViewById(R.id.cbBox);
            if( CELL_SIZE > 0 ){
                convertView.setLayoutParams(cellParams);
            }
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // The path is the current album folder joined with the file name stored for this position.
        String filename = app.albums.getAlbumPath() + "/" + nameList.get(position);
        // A cell recycled for another file shows the placeholder, not the last photo, until its
        // own loads.
        if (!filename.equals(viewHolder.img.getTag())) {
            viewHolder.img.setScaleType(ImageView.ScaleType.CENTER);
            viewHolder.img.setImageDrawable(placeholder);
        }
        // The tag marks which file the ImageView should show; tasks compare against it before
        // setting their result.
        viewHolder.img.setTag(filename);
        // A task starts on every bind, even when the image is already shown; repeat binds look in
        // the memory cache first.
        BitmapWorkerTask task = new BitmapWorkerTask(viewHolder.img);
        task.execute();
        if( selectionMode ){
            // Adds 34dp below the square for the checkbox.
            cellParams.height=CELL_SIZE + Tools.dipToPixels(34, ctx);
            viewHolder.cbBox.setVisibility(CheckBox.VISIBLE);
        } else {
            cellParams.height=CELL_SIZE;
            viewHolder.cbBox.setVisibility(CheckBox.GONE);
        }
        viewHolder.cbBox.setChecked(getCheck(position));
        viewHolder.cbBox.setOnClickListener(null);
        final int pos = position;
        // Toggles from checkList rather than the box's own state, keeping the list authoritative
        // when the view is reused for another position.
        viewHolder.cbBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb=(CheckBox)v;
                Boolean curChecked = checkList.get(pos);
                cb.setChecked(!curChecked);
                checkList.set(pos,!curChecked);
            }
        });
        convertView.setLayoutParams(cellParams);
        return convertView;
    }

    /**
     * Same mapping as in ImageItem3D: the rotate tags give 90, 180 or 270, anything else 0.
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
     * Loads one thumbnail off the UI thread for the ImageView it was given, taking the file from
     * that view's tag at creation time.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView img;
        private String file;

        public BitmapWorkerTask(ImageView imageView) {
            img = imageView;
            file=(String)img.getTag();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (noLongerVisible) return null;
            Bitmap thumb = null;
            try {
                BitmapDrawable memth = app.imageCache.getBitmapFromMemCache(file);
                if (noLongerVisible) return null;
                if( memth != null ) {
                    thumb = memth.getBitmap();
                    if (noLongerVisible) return null;
                } else {
                    thumb = app.imageCache.getBitmapFromDiskCache(file);
                    if (noLongerVisible) return null;
                    if( thumb == null ) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file, options);
                        if (noLongerVisible) return null;
                        int bw = options.outWidth;
                        int bh = options.outHeight;
                        options.inSampleSize = 1;
                        // Halves while both sides exceed 1.5 cells: a 4000 by 3000 photo in a 200
                        // px cell goes 2000x1500, 1000x750, 500x375, 250x187 and decodes with
                        // inSampleSize 8.
                        while (bw > CELL_SIZE * 1.5 && bh > CELL_SIZE * 1.5) {
                            bw /= 2;
                            bh /= 2;
                            options.inSampleSize = options.inSampleSize * 2;
                        }
                        options.inJustDecodeBounds = false;
                        thumb = BitmapFactory.decodeFile(file, options);
                        if (noLongerVisible) return null;
                        // Rotation is applied before caching, so the cached thumbnail is already
                        // upright.
                        ExifInterface exif = new ExifInterface(file);
                        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationInDegrees = exifToDegrees(rotation);
                        if (rotationInDegrees != 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationInDegrees);
                            thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
                        }
                        if (thumb != null) {
                            BitmapDrawable dr = new BitmapDrawable(ctx.getResources(), thumb);
                            app.imageCache.addBitmapToCache(file, dr);
                        }
                        if (noLongerVisible) return null;
                    }
                }
            } catch(Exception e) {
                // Any failure is printed and whatever thumb held so far is returned.
                e.printStackTrace();
            }
            return thumb;
        }

        @Override
        protected void onPostExecute(Bitmap thumb) {
            // A cell rebound to another file meanwhile has a new tag, so this stale result is
            // dropped.
            if (!img.getTag().toString().equals(file)) return;
            if (noLongerVisible) return;
            if (thumb != null && img != null) {
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setImageBitmap(thumb);
            } else  if(img != null) {
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setImageDrawable(imgError);
            }
        }
    }
}
