/*
 * A GLSurfaceView renderer that drives a native engine through NativeBridge on the GL thread.
 * UI-thread callbacks queue touch, key and window events under m_eventLock; each normal frame
 * calls nativeUpdate and then forwards and clears that queue. suspend and resume set flags under
 * m_lifeLock that the next onDrawFrame acts on. suspend blocks until a frame has called
 * nativeSuspend and then pauses the view. resume restarts the view, and the next frame drops
 * queued input and calls nativeResume. onSurfaceChanged calls nativeCreate the first time and
 * nativeSurfaceChanged afterwards.
 */
package com.eltanix.bf_core.application;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.jni.NativeBridge;
import com.eltanix.bf_core.opengl.BFSGL1EngineView;
import com.eltanix.bf_core.opengl.BFSGL2EngineView;
import com.eltanix.bf_core.opengl.BFSGLEngineView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BFSEngine implements GLSurfaceView.Renderer
{
	/**
	 * Passed unchanged as the type argument of nativeOnTouchEvent.
	 */
	public static final int TouchEventTypeDown = 0;
	public static final int TouchEventTypeMove = 1;
	public static final int TouchEventTypeUp = 2;
	public static final int TouchEventTypeCancel = 3;
	
	public static final int KeyEventTypeDown = 0;
	public static final int KeyEventTypeUp = 1;
	
	public static final int KeyEventCodeBack = 0;
	public static final int KeyEventCodeMenu = 1;

	/**
	 * Tags for the Event subclasses; onDrawFrame and clearInputEvents test them to choose the
	 * cast.
	 */
	private static final int EventTypeTouch = 0;
	private static final int EventTypeKey = 1;
	private static final int EventTypeWindow = 2;
	
	private BFSGLEngineView m_openGLView = null;
	private Object m_suspendLock = null;
	private Object m_lifeLock = null;
	private Object m_eventLock = null;
	private FrameRateCalculator m_fps = null;
	
	private boolean m_created = false;
	/**
	 * True between nativeSuspend and nativeResume. m_suspending and m_resuming are requests that
	 * the next frame consumes.
	 */
	private boolean m_suspended = false;
	private boolean m_suspending = false;
	private boolean m_resuming = false;

	private ArrayList<Event> m_events = null;
	
	/**
	 * -1 until the first onSurfaceChanged.
	 */
	private int m_usableDisplayWidth = -1;
	private int m_usableDisplayHeight = -1;
	
	public BFSEngine( boolean logFramesPerSecond )
	{
		m_created = false;

		m_lifeLock = new Object();
		m_eventLock = new Object();
		m_suspendLock = new Object();
		
		m_events = new ArrayList<BFSEngine.Event>();
		
        // When enabled, every frame feeds FrameRateCalculator, which logs every 250 frames.
        if( true == logFramesPerSecond )
		{
        	m_fps = new FrameRateCalculator();
		}
	}

	public int getUsableDisplayWidth()
	{
		return m_usableDisplayWidth;
	}

	public int getUsableDisplayHeight()
	{
		return m_usableDisplayHeight;
	}
	
	public void detachGameView()
	{
		if( null != m_openGLView )
		{
			ViewParent parent = m_openGLView.getParent();
			if( parent instanceof ViewGroup )
			{
				ViewGroup group = (ViewGroup) parent;
				group.removeView( m_openGLView );
			}
		}
	}
	
	/**
	 * Does nothing once a view exists, so the first call fixes the GL version. The view is created
	 * with this object as its renderer.
	 */
	public void initialize( boolean useOpenGLESv2, boolean isTranslucent, boolean useDepthBuffer)
	{
		if( null == m_openGLView )
		{
			Application app = ApplicationContext.getMainApplicationInstance();
			
			if( useOpenGLESv2 )
			{
				BFSDebug.i( "BFSEngine: Using OpenGLES 2.0" );
				m_openGLView = new BFSGL2EngineView( app, isTranslucent, useDepthBuffer, this );
			}
			else
			{
				BFSDebug.i( "BFSEngine: Using OpenGLES 1.x" );
				m_openGLView = new BFSGL1EngineView( app, isTranslucent, useDepthBuffer, this );
			}
		}
	}

	public BFSGLEngineView getGameView()
	{
		return ( m_openGLView );
	}

	/**
	 * If already suspended, it cancels any pending resume so frames stay suspended, then returns
	 * without waiting or pausing again. Otherwise it requests a suspend and blocks until a frame
	 * has called nativeSuspend. Only then does it pause the view, so the native suspend happens
	 * before GL rendering stops.
	 */
	public void suspend()
	{
		synchronized( m_lifeLock )
		{
			if( true == m_suspended )
			{
				if( true == m_resuming )
				{
					m_resuming = false;
				}

				return;
			}

			m_suspending = true;
		}

		try
		{
			synchronized( m_suspendLock )
			{
				// Waits until onDrawFrame has cleared m_suspending and called notifyAll(); a frame
				// drawn before this wait starts has already cleared it. Hangs if no further frame
				// is drawn after m_suspending is set.
				while( true == m_suspending )
				{
					m_suspendLock.wait();
				}
			}
		}
		catch( Exception e )
		{
			BFSDebug.e( "BFSEngine.suspend()", e );
		}

		if( null != m_openGLView )
		{
			m_openGLView.onPause();
		}
	}

	/**
	 * The view is resumed first so the GL thread draws again. The next frame sees m_resuming and
	 * calls nativeResume only if the engine was suspended.
	 */
	public void resume()
	{
		if( null != m_openGLView )
		{
			m_openGLView.onResume();
		}

		synchronized( m_lifeLock )
		{
			m_resuming = true;
		}
	}

	private static class Event
	{
		public int	m_eventType = -1;
		
		public Event( int eventType )
		{
			m_eventType = eventType;
		}
	}
	
	private static class TouchEvent extends Event
	{	
		public int		m_touchType = -1;
		public int		m_touchID = -1;
		public float	m_touchX = 0.f;
		public float	m_touchY = 0.f;
		public long		m_dt = 1;

		public TouchEvent( int touchType, int touchID, float touchX, float touchY, long dt )
		{
			super( EventTypeTouch );
			m_touchType = touchType;
			m_touchID = touchID;
			m_touchX = touchX;
			m_touchY = touchY;
			m_dt = dt;
		}
	}

	/**
	 * Only queues the event; the native engine receives it on the next frame that runs a full
	 * update.
	 */
	public void onTouchEvent( int type, int touchID, float x, float y, long dt )
	{
		synchronized( m_eventLock )
		{
			m_events.add( new TouchEvent( type, touchID, x, y, dt ) );
		}
	}

	private static class KeyEvent extends Event
	{
		public int		m_keyType = -1;
		public int		m_keyCode = -1;
		public long		m_dt = -1;

		public KeyEvent( int keyType, int keyCode, long dt )
		{
			super( EventTypeKey );
			m_keyType = keyType;
			m_keyCode = keyCode;
			m_dt = dt;
		}
	}

	public void onKeyEvent( int type, int keyCode, long dt )
	{
		synchronized( m_eventLock )
		{
			m_events.add( new KeyEvent( type, keyCode, dt ) );
		}
	}

	private static class WindowEvent extends Event
	{
		public boolean m_hasFocus = false;
		
		public WindowEvent( boolean hasFocus )
		{
			super( EventTypeWindow );
			m_hasFocus = hasFocus;
		}
	}
	
	public void onWindowFocusChange( boolean hasFocus)
	{
		synchronized( m_eventLock )
		{
			m_events.add( new WindowEvent( hasFocus ) );
		}
	}
	
	@Override
	public void onSurfaceCreated( GL10 gl, EGLConfig config )
	{
	}

	@Override
	public void onSurfaceChanged( GL10 gl, int width, int height )
	{
		// Stored before the native call, so getUsableDisplayWidth reflects the new size.
		m_usableDisplayWidth = width;
		m_usableDisplayHeight = height;
		
		synchronized( m_lifeLock )
		{
			if( false == m_created )
			{
				NativeBridge.nativeCreate( width, height );
				m_created = true;
			}
			else
			{
				NativeBridge.nativeSurfaceChanged( width, height );
			}
		}
	}
	
	/**
	 * Drops touch and key input queued while suspended but keeps focus changes, so the native side
	 * still learns the latest focus state.
	 */
	private void clearInputEvents()
	{
		synchronized( m_eventLock )
		{		
			ArrayList<Event> toKeep = new ArrayList<BFSEngine.Event>();
			for( Event e : m_events )
			{
				// Keep window events, discard the rest.
				if( e.m_eventType == BFSEngine.EventTypeWindow )
				{
					toKeep.add( e );
				}
			}
			
			m_events = toKeep;
		}
	}

	/**
	 * When both m_resuming and m_suspending are set, the resume branch runs and m_suspending is
	 * left for a later frame to handle.
	 */
	@Override
	public void onDrawFrame( GL10 gl )
	{
		synchronized( m_lifeLock )
		{
			if( true == m_resuming )
			{
				if( true == m_suspended )
				{
					clearInputEvents();
					NativeBridge.nativeResume();
					m_suspended = false;
				}

				m_resuming = false;
			}
			else
			{
				if( true == m_suspending )
				{
					if( false == m_suspended )
					{
						NativeBridge.nativeSuspend();
						m_suspended = true;
					}
					m_suspending = false;

					synchronized( m_suspendLock )
					{
						m_suspendLock.notifyAll();
					}

					// The suspending frame runs neither nativeUpdate nor event dispatch.
					return;
				}

				if( true == m_suspended )
				{
					return;
				}
			}

			// Update the native engine for this frame.
			if( null != m_fps )
			{
				m_fps.onDrawFrame();
			}

			NativeBridge.nativeUpdate();
		}
		
		// Dispatch queued events outside the life lock.
		synchronized( m_eventLock )
		{
			// Frames that return early skip this block, so queued events wait until frames run
			// again.
			for( Event e : m_events )
			{
				if( e.m_eventType == BFSEngine.EventTypeTouch )
				{
					TouchEvent te = (TouchEvent) e;
					NativeBridge.nativeOnTouchEvent( te.m_touchType, te.m_touchID, te.m_touchX, te.m_touchY, te.m_dt );
				}
				else if( e.m_eventType == BFSEngine.EventTypeKey )
				{
					KeyEvent ke = (KeyEvent) e;
					NativeBridge.nativeOnKeyEvent( ke.m_keyType, ke.m_keyCode, ke.m_dt );					
				}
				else if( e.m_eventType == BFSEngine.EventTypeWindow )
				{
					WindowEvent we = (WindowEvent) e;
					NativeBridge.nativeOnWindowEvent( we.m_hasFocus );					
				}
			}
			
			// m_eventLock is held from dispatch through clear(), so producers block meanwhile and
			// no event added in between is lost.
			m_events.clear();
		}
	}

	/**
	 * Keeps the last 250 frame times in a ring buffer, with m_time as their running sum, so the
	 * average is found without re-summing the buffer.
	 */
	private static class FrameRateCalculator
	{
		private final int m_sampleCount = 250;
		
		private long[] m_samples = null;
		private int m_sampleIndex = 0;
		private long m_time = 0;
		private long m_frameStart = 0;

		public FrameRateCalculator()
		{
			m_samples = new long[m_sampleCount];
			m_sampleIndex = 0;
		}

		public void onDrawFrame()
		{
			// The first frame only starts the clock, so every sample is a real frame time.
			if( 0 == m_frameStart )
			{
				m_frameStart = System.currentTimeMillis();
				return;
			}

			long dt = System.currentTimeMillis() - m_frameStart;
			m_frameStart = System.currentTimeMillis();

			// Subtracting the overwritten sample keeps m_time equal to the sum of the buffer.
			m_time -= m_samples[m_sampleIndex];
			m_time += dt;
			m_samples[m_sampleIndex] = dt;

			m_sampleIndex++;

			// Logs once per 250 frames, after the buffer is full. For example, a sum of 4000 ms
			// gives a 16 ms average and 1000 / 16 = 62.5 fps.
			if( m_sampleIndex == m_sampleCount )
			{
				m_sampleIndex = 0;
				double frameAverage = (double) m_time / (double) m_sampleCount;

				BFSDebug.i( "Frame Average: " + frameAverage );

				double fps = 1000d / frameAverage;

				BFSDebug.i( "Current FPS: " + fps );
			}
		}
	}

}
