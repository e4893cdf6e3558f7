package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The image view's zoomable photo (pinch and double-tap zoom, getScale, dispose): the served
 * ImageViewZoom view, disposable through the app's own interface. Each photo is fitted to the view
 * at scale 1.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch implements IDisposable {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDisplayType(DisplayType.FIT_TO_SCREEN);
    }

    /**
     * Shows the bitmap; reset puts the zoom back to fit the view, otherwise the current zoom and
     * position stay.
     */
    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        // A null matrix lets the library fit the photo to the view again. Passing the current
        // display matrix keeps the zoom and pan. ZOOM_INVALID leaves the minimum and maximum zoom
        // to the library.
        setImageBitmap(bitmap, reset ? null : getDisplayMatrix(), ZOOM_INVALID, ZOOM_INVALID);
    }
}
