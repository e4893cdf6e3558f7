/*
 * Stand-in for the GPU image-processing library (not served), of which the app holds
 * FastImageProcessingView. ImageEffects opens only in the pro package, so this stand-in only
 * lets its code compile and run plainly: it keeps the pipeline's parts and renders nothing.
 */
package project.android.imageprocessing;

import java.util.ArrayList;
import java.util.List;

/** What renders into targets: an input or a filter. */
public abstract class RenderSource {

    protected final List<RenderTarget> targets = new ArrayList<RenderTarget>();

    public void addTarget(RenderTarget target) {
        targets.add(target);
    }
}
