package stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the host's GL thread. Under Robolectric a GLSurfaceView never gets a surface, so
 * this shadow runs the renderer on a thread of its own: onSurfaceCreated, onSurfaceChanged with
 * the view's size once it is laid out (and again when the size changes), then onDrawFrame about
 * every 16 ms. onPause stops the frames and onResume restarts them. There is no real GL: the
 * renderer gets null for GL10 and EGLConfig. The thread ends when the application it was
 * started in is gone (the next test has an application of its own).
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject private GLSurfaceView view;
	private volatile boolean paused = false;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		// Each call starts another render thread, unlike GLSurfaceView, which throws
		// IllegalStateException on a second setRenderer.
		final Object application = RuntimeEnvironment.getApplication();
		Thread thread = new Thread("GLThread stand-in") {
			@Override
			public void run() {
				int width = 0;
				int height = 0;
				boolean created = false;
				try {
					while (RuntimeEnvironment.getApplication() == application) {
						if (!paused && view.getWidth() > 0 && view.getHeight() > 0) {
							if (!created) {
								renderer.onSurfaceCreated(null, null);
								created = true;
							}
							if (view.getWidth() != width || view.getHeight() != height) {
								width = view.getWidth();
								height = view.getHeight();
								renderer.onSurfaceChanged(null, width, height);
							}
							renderer.onDrawFrame(null);
						}
						Thread.sleep(16);
					}
				} catch (InterruptedException e) {
					// the view's process is going away
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Implementation
	protected void onResume() {
		paused = false;
	}
}
