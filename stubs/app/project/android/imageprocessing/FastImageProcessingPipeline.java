/*
 * Stand-in for the GPU image-processing library (not served), of which the app holds
 * FastImageProcessingView. ImageEffects opens only in the pro package, so this stand-in only
 * lets its code compile and run plainly: it takes the pipeline's parts and renders nothing.
 */
package project.android.imageprocessing;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FastImageProcessingPipeline implements GLSurfaceView.Renderer {

    public void addRootRenderer(RenderSource root) {
    }

    public void startRendering() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
