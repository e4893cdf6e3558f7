/*
 * Stand-in for the GPU image-processing library (not served), of which the app holds
 * FastImageProcessingView. ImageEffects opens only in the pro package, so this stand-in only
 * lets its code compile and run plainly: it takes the pipeline's parts and renders nothing.
 */
package project.android.imageprocessing.filter.processing;

import project.android.imageprocessing.filter.BasicFilter;

public class SharpenFilter extends BasicFilter {

    public SharpenFilter(float sharpness) {
    }
}
