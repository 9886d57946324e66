/*
 * A process-wide static registry holding the application, main activity, main-thread Handler and
 * thread, main view group and OpenGL flag in a synchronized key-to-object map, plus a build
 * configuration read from an asset. onCreate must run first. It stores the application, a Handler
 * on the main looper and the calling thread, loads configuration.json, enables the debug layer for
 * the Debug configuration and increments a launch counter in private shared preferences. Later
 * calls such as runOnMainThread, post, getRunCount and the package-info getters read those stored
 * entries. Configuration parameters form a string map filled during onCreate and queried by name
 * afterwards.
 */
package com.eltanix.bf_core.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.view.ViewGroup;

import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.filesystem.BFSAssetFile;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ApplicationContext
{
	/**
	 * Guards onCreate so that only the first call has any effect; nothing resets it.
	 */
	private static boolean m_initialized = false;
	
	public static final String MAIN_APPLICATION_INSTANCE = "__runtime_main_application";
	public static final String MAIN_ACTIVITY_INSTANCE = "__runtime_main_activity";
	public static final String MAIN_HANDLER_INSTANCE = "__runtime_main_handler";
	public static final String MAIN_THREAD_INSTANCE = "__runtime_main_thread";
	public static final String MAIN_VIEW_GROUP = "__runtime_main_view_group";
	public static final String SHOULD_USE_OPENGL_V2 = "__runtime_should_use_opengl_v2";

	public enum Configuration
	{
		Debug,
		Release
	}
	
	/**
	 * Stays Release unless loadConfigurationParameters reads exactly "debug"; any other value, or
	 * a missing asset, leaves it unchanged.
	 */
	private static Configuration m_configuration = Configuration.Release;
	/**
	 * Stays null when the asset has no "parameters" object; both parameter lookups treat null as
	 * having no entries.
	 */
	private static HashMap<String, String> m_configurationParameters = null;

	public interface RenderBufferSize
	{
		int GetHeight();
		int GetWidth();
	}

	private static LifecycleProvider m_lifecycleProvider = new LifecycleProvider();
	private static BFSApplicationResources m_applicationResources = null;
	private static RenderBufferSize m_renderBufferSize = null;
	
	/**
	 * Backing map for set and get; every access goes through those two synchronized methods.
	 */
	private static HashMap<String, Object> m_store = new HashMap<String, Object>(); 
	
	/*
	 * Sets an object with the given key. If an object already exists with the given
	 * key, it will be replaced
	 * 
	 * key - Must me non-null, have a length
	 */
	public static synchronized void set( String key, Object object )
	{
		// A null or empty key is only logged. A null object removes the entry, so get then returns
		// null for that key.
		if( key != null && key.length() != 0 )
		{
			if( object != null )
				m_store.put( key, object );
			else
				m_store.remove( key );
		}
		else
		{
			BFSDebug.w( "ApplicaionContext.add(): Illegal key: " + key );
		}
	}
	
	/**
	 * Returns null for a null key, or for a key that was never set or was removed.
	 */
	public static synchronized Object get( String key )
	{
		Object retVal = null; 
		
		if( key != null )
		{
			retVal = m_store.get( key );
		}
		return retVal; 
	}

	public static AssetManager getMainAssetManager()
	{
		Application app = (Application) ApplicationContext.get( ApplicationContext.MAIN_APPLICATION_INSTANCE );
		return app.getAssets();
	}
	
	/*
	 * ApplicationContext Wrapper functions
	 */
	public static Activity getMainActivityInstance()
	{
		return (Activity) get( ApplicationContext.MAIN_ACTIVITY_INSTANCE );
	}

	public static void setMainActivityInstance( Activity instance )
	{
		set( ApplicationContext.MAIN_ACTIVITY_INSTANCE, instance );
	}

	/**
	 * Clears the entry only when the stored activity is this same instance (reference comparison).
	 * An older activity finishing after a newer one has registered therefore leaves the newer one
	 * in place.
	 */
	public static void clearMainActivityInstance( Activity instance )
	{
		Activity current = ApplicationContext.getMainActivityInstance();

		if( current == instance )
		{
			set( ApplicationContext.MAIN_ACTIVITY_INSTANCE, null );
		}
	}

	public static Application getMainApplicationInstance()
	{
		return (Application) get( ApplicationContext.MAIN_APPLICATION_INSTANCE );
	}

	public static Handler getMainHandlerInstance()
	{
		return (Handler) get( ApplicationContext.MAIN_HANDLER_INSTANCE );
	}

	public static Thread getMainThreadInstance()
	{
		return (Thread) get( ApplicationContext.MAIN_THREAD_INSTANCE );
	}

	public static void setMainViewGroup( ViewGroup viewGroup )
	{
		set( ApplicationContext.MAIN_VIEW_GROUP, viewGroup );
	}

	public static ViewGroup getMainViewGroup()
	{
		return (ViewGroup) get( ApplicationContext.MAIN_VIEW_GROUP );
	}

	/**
	 * Runs the runnable synchronously when called on the thread recorded by onCreate. Otherwise it
	 * queues the runnable on the main-looper Handler, so it runs later and the caller does not
	 * wait.
	 */
	public static void runOnMainThread( Runnable runnable )
	{
		Thread curThread = Thread.currentThread();
		Thread mainThread = ApplicationContext.getMainThreadInstance();

		if( curThread.equals( mainThread ) )
		{
			runnable.run();
		}
		else
		{
			ApplicationContext.getMainHandlerInstance().post( runnable );
		}
	}
	
	public static LifecycleProvider getLifecycleProvider()
	{
		return m_lifecycleProvider;
	}

	public static BFSApplicationResources getApplicationResources()
	{
		return m_applicationResources;
	}

	/**
	 * Later calls are ignored even with different arguments. The thread stored here is the calling
	 * thread, so onCreate must run on the main thread for runOnMainThread to recognise that
	 * thread.
	 */
	public static void onCreate( Application application, BFSApplicationResources applicationResources, RenderBufferSize renderBufferSize )
	{
		if( m_initialized == false )
		{
			m_initialized = true;

			m_applicationResources = applicationResources;
			m_renderBufferSize = renderBufferSize;
			
			ApplicationContext.set( ApplicationContext.MAIN_APPLICATION_INSTANCE, application );
			ApplicationContext.set( ApplicationContext.MAIN_HANDLER_INSTANCE, new Handler( application.getMainLooper() ) );
			ApplicationContext.set( ApplicationContext.MAIN_THREAD_INSTANCE, Thread.currentThread() );

			// Load configuration.
			ApplicationContext.loadConfigurationParameters();
			
			// Set whether the debug layer should be enabled.
			BFSDebug.setEnabled( ApplicationContext.m_configuration == ApplicationContext.Configuration.Debug );
			
			// Update launch count and write to prefs.
			SharedPreferences sp = application.getSharedPreferences( ApplicationContext.PREFERENCES_NAME, Context.MODE_PRIVATE );
			// A missing key defaults to 0, so the first launch writes 1. commit() writes
			// synchronously before onCreate returns.
			int launchCount = sp.getInt( ApplicationContext.APP_LAUNCH_COUNT, 0 ) + 1;
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt( ApplicationContext.APP_LAUNCH_COUNT, launchCount );
			editor.commit();
		}
	}

	/**
	 * Lets NameNotFoundException propagate; each public getter catches it and substitutes its own
	 * default.
	 */
	private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException
	{
		Application app = ApplicationContext.getMainApplicationInstance();
		return app.getPackageManager().getPackageInfo( app.getPackageName(), 0 );
	}

	public static String getApplicationVersion()
	{
		String versionName;

		try
		{
			versionName = ApplicationContext.getPackageInfo().versionName;
		}
		catch( Exception e )
		{
			BFSDebug.e( "ApplicationContext.getApplicationVersion()", e );

			// An empty string signals failure to callers.
			versionName = "";
		}

		return versionName;
	}

	public static int getApplicationVersionCode()
	{
		int versionCode;

		try
		{
			versionCode = ApplicationContext.getPackageInfo().versionCode;
		}
		catch( Exception e )
		{
			BFSDebug.e( "ApplicationContext.getApplicationVersionCode()", e );

			// -1 signals failure, since valid version codes are not negative.
			versionCode = -1;
		}

		return versionCode;
	}

	public static String getApplicationPackageName()
	{
		String packageName;

		try
		{
			packageName = ApplicationContext.getPackageInfo().packageName;
		}
		catch( Exception e )
		{
			BFSDebug.e( "ApplicationContext.getApplicationPackageName()", e );
			
			// An empty string signals failure, as in getApplicationVersion.
			packageName = "";
		}

		return packageName;
	}

	public static Configuration getBuildConfiguration()
	{
		return m_configuration;
	}
	
	/**
	 * @return How many times the application has been run. This is only 
	 * incremented in the ApplicationContext.onCreate() method.
	 */
	public static int getRunCount()
	{
		// Reads without incrementing and returns 0 if onCreate never wrote the key.
		Application app = ApplicationContext.getMainApplicationInstance();	
		SharedPreferences preferences = app.getSharedPreferences( ApplicationContext.PREFERENCES_NAME, Context.MODE_PRIVATE );
		return preferences.getInt( ApplicationContext.APP_LAUNCH_COUNT, 0 );
	}

	public static SharedPreferences getApplicationPreferences()
	{
		Application app = ApplicationContext.getMainApplicationInstance();
		return app.getSharedPreferences( ApplicationContext.PREFERENCES_NAME, Context.MODE_PRIVATE );
	}

	/**
	 * Returns "" both for a missing name and for a stored empty value, so callers cannot tell the
	 * two apart.
	 */
	public static String getBuildConfigurationParameter( String name )
	{
		String retVal = "";
		if( null != ApplicationContext.m_configurationParameters && true == ApplicationContext.m_configurationParameters.containsKey( name ) )
		{
			retVal = ApplicationContext.m_configurationParameters.get( name );
		}
		
		return retVal;
	}

	public static void setShouldUseOpenGLV2( boolean set)
	{
		ApplicationContext.set( ApplicationContext.SHOULD_USE_OPENGL_V2, set );
	}

	public static boolean getShouldUseOpenGLV2()
	{
		return (Boolean) ApplicationContext.get( ApplicationContext.SHOULD_USE_OPENGL_V2 );
	}

	public final static RenderBufferSize getRenderBuffferSize()
	{
		return m_renderBufferSize;
	}

	public static void postDelayed( Runnable runnable, long delayMillis)
	{
		Handler handler = getMainHandlerInstance();
		handler.postDelayed( runnable, delayMillis );
	}
	
	public static void post( Runnable runnable )
	{
		Handler handler = getMainHandlerInstance();
		handler.post( runnable );
	}
	
	/**
	 * True only for an exact, case-sensitive match. It is false when no parameters were loaded or
	 * the name is absent.
	 */
	public static boolean checkBuildConfigurationParameter( String name, String value )
	{
		boolean retVal = false;
		if( null != ApplicationContext.m_configurationParameters && true == ApplicationContext.m_configurationParameters.containsKey( name ) )
		{
			String actualvalue = ApplicationContext.m_configurationParameters.get( name );
			if(actualvalue.equals(value))
			{
				retVal = true;
			}
		}
		
		return retVal;
	}	

	/**
	 * onCreate, getRunCount and getApplicationPreferences all share this file and key, so renaming
	 * either one restarts the launch count from 0.
	 */
	private static final String PREFERENCES_NAME = "com.eltanix.android.engine.BFSEngineApplication.PREFS";
	private static final String APP_LAUNCH_COUNT = "pref_launch_count";
	
	/**
	 * Expects a root object with an optional "configuration" string and an optional "parameters"
	 * object; other root keys are ignored. For example,
	 * {"configuration":"debug","parameters":{"a":1}} yields Debug and a="1", because optString
	 * turns the number into text. A parse error or a non-object root is caught and logged, and any
	 * parameters stored before the error remain.
	 */
	private static void loadConfigurationParameters()
	{
		try
		{
			byte[] byteContent = BFSAssetFile.readContentsOfFile( "configuration.json" );
			if( null != byteContent )
			{
				// Decodes with the platform default charset.
				String json = new String( byteContent );
				JSONTokener t = new JSONTokener( json );
				JSONObject root = (JSONObject)t.nextValue();
				
				Iterator<String> rootKeys = root.keys();
				while( rootKeys.hasNext() )
				{
					String rootKey = rootKeys.next();
					if( "configuration".equals( rootKey ) )
					{
						String value = root.getString( rootKey );
						if( "debug".equals( value ) )
						{
							ApplicationContext.m_configuration = Configuration.Debug;
						}
						else if( "release".equals( value ) )
						{
							ApplicationContext.m_configuration = Configuration.Release;
						}
					}
					else if( "parameters".equals( rootKey ) )
					{
						JSONObject parametersRoot = root.getJSONObject( rootKey );
						Iterator<String> parameterKeys = parametersRoot.keys();
						while( parameterKeys.hasNext() )
						{
							String parameterKey = parameterKeys.next();
							String value = parametersRoot.optString( parameterKey );
							
							if( null == ApplicationContext.m_configurationParameters )
							{
								ApplicationContext.m_configurationParameters = new HashMap<String, String>();
							}
							
							ApplicationContext.m_configurationParameters.put( parameterKey, value );
						}
					}
				}
			}			
		}
		catch( Exception e )
		{
			BFSDebug.e( "ApplicationContext.loadConfigurationParameters()", e );
		}
	}	

	/**
	 * Always posts, even when called on the main thread, so finish() runs after the current
	 * message completes.
	 */
	public static void exit()
	{
		ApplicationContext.post( new Runnable()
		{
			@Override
			public void run()
			{
				Activity activity = getMainActivityInstance();
				activity.finish();
			}
		} );
	}
}
