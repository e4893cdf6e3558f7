/*
 * Stand-in for the GPU image-processing library (not served), of which the app holds
 * FastImageProcessingView. ImageEffects opens only in the pro package, so this stand-in only
 * lets its code compile and run plainly: it takes the pipeline's parts and renders nothing.
 */
package project.android.imageprocessing.input;

import android.graphics.Bitmap;

import project.android.imageprocessing.FastImageProcessingView;
import project.android.imageprocessing.RenderSource;

public class ImageResourceInput extends RenderSource {

    public ImageResourceInput(FastImageProcessingView view, Bitmap image) {
    }
}
