/*
 * A GLSurfaceView that uses OpenGL ES 2 with GL error checking and call logging. setPipeline
 * installs the pipeline as its renderer, which redraws only on request.
 */
package project.android.imageprocessing;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class FastImageProcessingView extends GLSurfaceView {
	public FastImageProcessingView(Context context) {
		this(context, null);
		
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
        setEGLContextClientVersion(2);
	}
	
	public FastImageProcessingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
        setEGLContextClientVersion(2);
	}
	
	public void setPipeline(FastImageProcessingPipeline pipeline) {
		// Requests 8-bit RGBA, a 16-bit depth buffer and no stencil; GLSurfaceView needs this
		// before setRenderer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		
        setRenderer(pipeline);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
