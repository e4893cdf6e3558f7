/*
 * Stand-in for the GPU image-processing library (not served), of which the app holds
 * FastImageProcessingView. ImageEffects opens only in the pro package, so this stand-in only
 * lets its code compile and run plainly: it takes the pipeline's parts and renders nothing.
 */
package project.android.imageprocessing.filter.effect;

import android.graphics.PointF;

import project.android.imageprocessing.filter.BasicFilter;

public class VignetteFilter extends BasicFilter {

    public VignetteFilter(PointF center, float[] color, float start, float end) {
    }
}
