/*
 * Stand-in for the GPU image-processing library (not served), of which the app holds
 * FastImageProcessingView. ImageEffects opens only in the pro package, so this stand-in only
 * lets its code compile and run plainly: it takes the pipeline's parts and renders nothing.
 */
package project.android.imageprocessing.output;

import android.content.Context;

import project.android.imageprocessing.RenderTarget;

public class JPGFileEndpoint implements RenderTarget {

    public JPGFileEndpoint(Context context, boolean storeToMedia, String filePath, boolean increment) {
    }

    public void setRenderSize(int width, int height) {
    }
}
