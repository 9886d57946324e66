/*
 * Builds the engine once, when the Android process starts, and exposes it through a static getter.
 * In onCreate it first passes the context, the subclass's resources and a render-size callback to
 * ApplicationContext. It then builds the engine, with a debug flag read from the build
 * configuration that call made available. BFSEngineActivity later fetches that engine through
 * getEngine.
 */
package com.eltanix.bf_core.application;

import android.app.Application;

import com.eltanix.bf_core.debug.BFSDebug;

/*
        //register in the manifest like this:
        <application
            ...
            android:name="path_to_class.my_application"
            .../>
 */
public abstract class BFSEngineApplication extends Application
{
	//=============================================================================================
	// Member Functions
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	protected abstract BFSApplicationResources createApplicationResources();

	//=============================================================================================
	// Static Items
	//=============================================================================================

	private static BFSEngine m_engine = null;

	//=============================================================================================
	// OS Lifetime Hooks
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	public void onCreate()
	{
		super.onCreate();

		BFSDebug.i("BFSEngineApplication.onCreate()");

		// The render buffer size is derived from the engine
		ApplicationContext.RenderBufferSize bufferSize = new ApplicationContext.RenderBufferSize()
		{
			@Override
			public int GetWidth()
			{
				// The width and height are read from the static engine each time they are asked
				// for, not when this object is built, so they follow the engine assigned at the
				// end of onCreate.
				return m_engine.getUsableDisplayWidth();
			}
			@Override
			public int GetHeight()
			{
				return m_engine.getUsableDisplayHeight();
			}
		};

		// Create and set the application resources
		ApplicationContext.onCreate( this, createApplicationResources(), bufferSize );

		// Create the engine instance, once the configuration has been read
		m_engine = new BFSEngine( ApplicationContext.getBuildConfiguration() == ApplicationContext.Configuration.Debug );
	}

	//---------------------------------------------------------------------------------------------
	public void onLowMemory()
	{
		super.onLowMemory();

		BFSDebug.w("BFSEngineApplication.onLowMemory()");
	}

	//---------------------------------------------------------------------------------------------
	public void onTerminate()
	{
		super.onTerminate();

		BFSDebug.i("BFSEngineApplication.onTerminate()");
	}

	//=============================================================================================
	// BFSEngineApplication
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	public static BFSEngine getEngine()
	{
		// This is null until onCreate has run. BFSEngineActivity.onCreate can rely on it because
		// Android creates the Application before any activity.
		return m_engine;
	}
}
