package com.eltanix.bf_core.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.opengl.BFSGLEngineView;

// e.g. class my_activity extends BFSEngineActivity
public abstract class BFSEngineActivity extends Activity
{
	//=============================================================================================
	// Member Functions
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	private class SplashTask extends java.util.TimerTask
	{
		/**
		 * Runs on the timer's background thread, so every view change is posted to the main
		 * handler instead of touching views here.
		 */
		public void run()
		{
			// Each tick advances one image; the first image was already shown in onCreate, so with
			// 3 resources the ticks show 1, 2 and then start the game on the third.
			m_splashIndex = m_splashIndex + 1;

			final int[] resources = getSplashScreenResources();
			if ( resources == null || m_splashIndex >= resources.length )
			{
				// Setting -1 marks the splash as finished, so a later onResume starts or resumes
				// the game instead of restarting the timer.
				m_splashIndex = -1;
				m_splashTimer.cancel();
				m_splashTimer = null;
				ApplicationContext.getMainHandlerInstance().post(new Runnable ()
				{
					public void run()
					{
						startGame();
					}
				});
				return;
			}

			// The index is taken now: a later tick may set m_splashIndex to -1 before the post runs.
			final int splashIndex = m_splashIndex;
			ApplicationContext.getMainHandlerInstance().post(new Runnable ()
			{
				public void run()
				{
					m_splashImage.setImageResource( resources[splashIndex] );
				}
			});
		}
	}

	//=============================================================================================
	// BFEngineActivity
	//=============================================================================================

	//-------------------------------------------------------------------------------------------------
	protected abstract int getSplashScreenDelayInMillis();

	//-------------------------------------------------------------------------------------------------
	protected abstract int[] getSplashScreenResources();

	//-------------------------------------------------------------------------------------------------
	public abstract boolean useOpenGLESv2();

	//-------------------------------------------------------------------------------------------------
	public abstract boolean useDepthBuffer();

	//-------------------------------------------------------------------------------------------------
	protected boolean isTranslucent()
	{
		return false;
	}

	//=============================================================================================
	// Cached Items
	//=============================================================================================

	private BFSEngine m_engine;

	//=============================================================================================
	// Internal Items
	//=============================================================================================

	private boolean m_startedGame = false;
	/**
	 * False until startGame has run once on this activity instance; pauseEngine and resumeEngine
	 * do nothing before then.
	 */
	protected boolean isGameStarted()
	{
		return m_startedGame;
	}

	private ImageView m_splashImage = null;
	private RelativeLayout m_layout = null;

	/**
	 * -1 means no splash is running; 0 or more is the index of the splash image on screen.
	 */
	private int m_splashIndex = -1;
	private java.util.Timer m_splashTimer = null;

	//=============================================================================================
	// OS Lifetime Hooks
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	protected void onCreate( Bundle a_savedInstanceState )
	{
		super.onCreate( a_savedInstanceState );

		// Reset this value in case the app was shutdown in the background or the app is being killed
		m_startedGame = false;

		// Stays -1 when the engine already has a game view, so a recreated activity skips the
		// splash and onApplicationLaunch.
		m_splashIndex = -1;

		// Create a layout for the game and splash screens
		m_layout = new RelativeLayout( this );

		// Set image back to black
		m_layout.setBackgroundColor( Color.BLACK );

		// Register the main layout as the parent viewgroup
		ApplicationContext.setMainViewGroup( m_layout );

		// Is the request to use OpenGLES 2 ?
		ApplicationContext.setShouldUseOpenGLV2( useOpenGLESv2() );

		// Acquire a reference to the application's engine instance
		m_engine = BFSEngineApplication.getEngine();

		// Check if the engine already has a view that might be existing (e.g.: after a configuration change)
		BFSGLEngineView gameView = m_engine.getGameView();

		// No game view ? Start up normally
		if ( gameView == null )
		{
			// Retrieve the splash screens
			int[] resources = getSplashScreenResources();

			// Will a splash screen be shown ?
			if ( resources != null && resources.length > 0 )
			{
				// Index 0 is shown right away; the timer in onResume moves past it after the first
				// delay.
				m_splashIndex = 0;

				m_splashImage = new ImageView( this );
				m_splashImage.setImageResource( resources[ m_splashIndex ] );

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
				m_layout.addView( m_splashImage , layoutParams );
			}
		}

		// Now add the the layout as the main content view
		setContentView( m_layout );

		// Registered before the URL post and nativeStart so both can reach this activity.
		ApplicationContext.setMainActivityInstance( this );

		// If the activity was started with a URL, pass it on through the handleUrl callback
		Uri data = getIntent().getData();
		if (data != null) {
			final String url = data.toString();
			if(url !=null && url.length() > 0)
			{
				// Posted rather than called so listeners get the URL after onCreate has finished
				// and the create callbacks have run.
				ApplicationContext.getMainHandlerInstance().post(new Runnable ()
				{
					public void run()
					{
						ApplicationContext.getLifecycleProvider().onHandleUrl( url );
					}
				});
			}
		}

		// Let native do the setup it needs before the call to onActivityCreate()
		com.eltanix.bf_core.jni.NativeBridge.nativeStart();

		// Notify any subscribers that the activity is being created
		ApplicationContext.getLifecycleProvider().onActivityCreate();

		// If a splash screen is shown, this is a fresh launch
		if (m_splashIndex == 0) {
			// Only reached on a first launch with at least one splash image; with none configured
			// this is never called.
			ApplicationContext.getLifecycleProvider().onApplicationLaunch();
		}
	}

	//---------------------------------------------------------------------------------------------
	private void startGame()
	{
		// Guards against adding the game view twice, since onResume and the splash task can both
		// lead here.
		if ( !m_startedGame )
		{
			BFSDebug.i("BFSEngineActivity: startingGame()");

			// Remove the splash screen
			if ( m_splashImage != null )
			{
				m_layout.removeView( m_splashImage );

				m_splashImage = null;
			}

			BFSGLEngineView gameView = m_engine.getGameView();
			if ( gameView == null )
			{
				// The engine builds its view only on first start; a view that survived a
				// configuration change is resumed instead.
				m_engine.initialize( useOpenGLESv2(), isTranslucent(), useDepthBuffer() );
				gameView = m_engine.getGameView();
			}
			else
			{
				m_engine.resume();
			}

			// Add the game view
			showGameView( gameView );

			m_startedGame = true;
		}
	}

	//---------------------------------------------------------------------------------------------
	private void showGameView( BFSGLEngineView a_gameView )
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		// Index 0 puts the game view below any other child of the layout.
		m_layout.addView( a_gameView, 0, layoutParams );
	}

	//---------------------------------------------------------------------------------------------
	protected void resumeEngine()
	{
		if ( m_startedGame )
		{
			m_engine.resume();
		}
	}

	//---------------------------------------------------------------------------------------------
	protected void pauseEngine()
	{
		if ( m_startedGame )
		{
			m_engine.suspend();
		}
	}

	//---------------------------------------------------------------------------------------------
	protected void onStart()
	{
		super.onStart();

		// initial launch is if spash screen ever got started
		boolean initialLaunch = m_splashIndex != -1;

		ApplicationContext.getLifecycleProvider().onActivityStart(initialLaunch);

		try 
		{
			PackageManager pm = getPackageManager();
			// The result is discarded; any failure is only logged so onStart carries on.
			pm.getInstallerPackageName( this.getPackageName() );
		}
		catch( Exception ex )
		{
			BFSDebug.i("BFSEngineActivity.onStart()", ex);
		}
	}

	//---------------------------------------------------------------------------------------------
	protected void onResume()
	{
		super.onResume();

		ApplicationContext.getLifecycleProvider().onActivityResume();

		// Restarting the timer here resumes a splash that onPause interrupted, starting from the
		// next image.
		if ( m_splashIndex != -1 )
		{
			// Start the timer for the slow splash
			m_splashTimer = new java.util.Timer();
			// The delay is used both as the first wait and as the period between images.
			m_splashTimer.schedule( new SplashTask(), getSplashScreenDelayInMillis(), getSplashScreenDelayInMillis() );
		}
		else if ( !isGameStarted() )
		{
			// Start the game if it has not started yet.
			startGame();
		}
		else
		{
			// Resume the engine since we are back from the pause
			resumeEngine();
		}
	}

	//---------------------------------------------------------------------------------------------
	protected void onPause()
	{
		super.onPause();

		if ( m_splashTimer != null )
		{
			// A cancelled Timer cannot be reused, so a new one is made on the next onResume.
			m_splashTimer.cancel();
			m_splashTimer = null;
		}

		ApplicationContext.getLifecycleProvider().onActivityPause();

		// Suspend the engine
		pauseEngine();
	}

	//---------------------------------------------------------------------------------------------
	protected void onStop()
	{
		super.onStop();

		ApplicationContext.getLifecycleProvider().onActivityStop();
	}

	//---------------------------------------------------------------------------------------------
	protected void onDestroy()
	{
		super.onDestroy();

		ApplicationContext.getLifecycleProvider().onActivityDestroy();
		ApplicationContext.clearMainActivityInstance( this );

		// Unregister the main layout
		ApplicationContext.setMainViewGroup( null );

		// Let the engine detachGameView for cleanup purposes
		m_engine.detachGameView();
	}

	//---------------------------------------------------------------------------------------------
	public void onActivityResult( int a_requestCode, int a_resultCode, Intent a_data )
	{
		super.onActivityResult( a_requestCode, a_resultCode, a_data );

		ApplicationContext.getLifecycleProvider().onActivityResult( a_requestCode, a_resultCode, a_data );
	}

	//=============================================================================================
	// Input Listeners
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	public boolean onKeyDown( int a_keyCode, KeyEvent a_event )
	{
		boolean result = true;

		// Menu and Back are always consumed and sent to the engine, menu as 1 and back as 0; the
		// first argument is 0 on down and 1 on up.
		if ( a_keyCode == KeyEvent.KEYCODE_MENU )
		{
			m_engine.onKeyEvent( BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeMenu, a_event.getEventTime() );
		}
		else if ( a_keyCode == KeyEvent.KEYCODE_BACK )
		{
			m_engine.onKeyEvent( BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeBack, a_event.getEventTime() );
		}
		else
		{
			result = super.onKeyDown( a_keyCode, a_event );
		}

		return result;
	}

	//---------------------------------------------------------------------------------------------
	public boolean onKeyUp( int a_keyCode, KeyEvent a_event )
	{
		boolean result = true;

		if ( a_keyCode == KeyEvent.KEYCODE_MENU )
		{
			m_engine.onKeyEvent( BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeMenu, a_event.getEventTime() );
		}
		else if ( a_keyCode == KeyEvent.KEYCODE_BACK )
		{
			m_engine.onKeyEvent( BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeBack, a_event.getEventTime() );
		}
		else
		{
			result = super.onKeyUp( a_keyCode, a_event );
		}

		return result;
	}

	//=============================================================================================
	// Layout Listeners
	//=============================================================================================

	//---------------------------------------------------------------------------------------------
	public void onConfigurationChanged( Configuration a_config )
	{
		super.onConfigurationChanged( a_config );

		ApplicationContext.getLifecycleProvider().onActivityConfigurationChanged( a_config );
	}

	//---------------------------------------------------------------------------------------------
	public void onWindowFocusChanged( boolean a_hasFocus )
	{
		super.onWindowFocusChanged( a_hasFocus );

		// Immersive flags need API 19; they are set again on each focus gain because the system
		// can clear them.
		if ( a_hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN );
		}

		m_engine.onWindowFocusChange( a_hasFocus );
		ApplicationContext.getLifecycleProvider().onActivityWindowFocusChanged( a_hasFocus );
	}
}
