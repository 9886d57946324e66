package com.eltanix.bf_flurry;

import android.content.Context;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

// Bindings library wrapper for Flurry Analytics.
public final class FlurryAnalytics extends LifecycleListener
{
	// Public
	//

	// Get instance
	// ------------
	// 'apiKey' -> Flurry application key for the current project.
	// 'loggingEnabled' -> Flurry logging enabled flag. Set to true for debugging/unit testing only.
	static public FlurryAnalytics getInstance( String apiKey, boolean loggingEnabled )
	{
		// Each call builds a new instance and registers it as a lifecycle listener, so calling
		// this twice gives two listeners that both react to activity events.
		return new FlurryAnalytics( apiKey, loggingEnabled, ApplicationContext.getLifecycleProvider() );
	}

	// Private
	//

	// Constructor
	// -----------
	// 'apiKey' -> Flurry application key for the current project.
	// 'loggingEnabled' -> Flurry logging enabled flag. Set to true for debugging/unit testing only.
	// 'lifecycleProvider' -> App's central lifecycle handler.
	private FlurryAnalytics( String apiKey, boolean loggingEnabled, LifecycleProvider lifeCycleProvider )
	{
		m_sessionStarted = false;
		m_loggingEnabled = false;
		// Registering here publishes 'this' before the key and the logging flag are set. Lifecycle
		// callbacks only act once startSession has set m_sessionStarted, so they never read the
		// unset fields.
		lifeCycleProvider.addLifecycleListener( this );

		m_apiKey = apiKey;
		m_loggingEnabled = loggingEnabled;
	}

	// LifecycleListener overrides

	// Restarts the Flurry session when the activity starts, if a session was started.
	@Override public void onActivityStart()
	{
		synchronized ( this )
		{
			// This restarts the Flurry session on every activity start, but only between
			// startSession and stopSession. It leaves m_sessionStarted unchanged, so a pause
			// followed by a start resumes the same logical session.
			if ( m_sessionStarted )
			{
				Context context = ApplicationContext.getMainApplicationInstance();
				try
				{
					FlurryAgent.onStartSession( context, m_apiKey );
					FlurryAgent.setLogEnabled( m_loggingEnabled );
				}
				catch( Exception ex )
				{
					BFSDebug.e( "FlurryAnalytics.startSession", ex );
				}
			}
		}
	}

	// Ends the Flurry session when the activity pauses, if a session was started.
	@Override public void onActivityPause()
	{
		synchronized ( this )
		{
			if ( m_sessionStarted )
			{
				Context context = ApplicationContext.getMainApplicationInstance();
				try
				{
					FlurryAgent.onEndSession( context );
				}
				catch( Exception ex )
				{
					BFSDebug.e( "FlurryAnalytics.stopSession()", ex );
				}
			}
		}
	}

	// Core "start/stop" and logging methods

	public synchronized void startSession()
	{
		if ( !m_sessionStarted )
		{
			// The flag is set before the Flurry call, so a failing call still counts as started.
			// stopSession and the lifecycle handlers then act on it.
			m_sessionStarted = true;

			Context context = ApplicationContext.getMainApplicationInstance();
			try
			{
				FlurryAgent.onStartSession( context, m_apiKey );
				FlurryAgent.setLogEnabled( m_loggingEnabled );
			}
			catch( Exception ex )
			{
				BFSDebug.e( "FlurryAnalytics.startSession", ex );
			}
		}
	}

	public synchronized void stopSession()
	{
		if ( m_sessionStarted )
		{
			m_sessionStarted = false;

			Context context = ApplicationContext.getMainApplicationInstance();
			try
			{
				FlurryAgent.onEndSession( context );
			}
			catch( Exception ex )
			{
				BFSDebug.e( "FlurryAnalytics.stopSession()", ex );
			}
		}
	}

	public synchronized void logEvent( String name, String[] keys, String[] values )
	{
		if ( m_sessionStarted )
		{
			try
			{
				// Build key/param mapping
				Map<String, String> pmap = new HashMap<String, String>();
				// 'values' must be at least as long as 'keys', or the loop throws and the catch
				// below drops the event. Extra values are ignored, and a repeated key keeps its
				// last value.
				for( int i = 0; i<keys.length; i++ )
				{
					pmap.put( keys[i], values[i] );
				}

				FlurryAgent.onEvent( name, pmap );
			}
			catch( Exception e )
			{
				BFSDebug.e( "FlurryAnalytics.sendEvent(2)", e );
			}
		}
	}

	public synchronized void logError( String name, String message )
	{
		if( m_sessionStarted )
		{
			try
			{
				// This only reports while a session is started; outside a session the error is
				// dropped silently.
				FlurryAgent.onError( name, message, "" );
			}
			catch( Exception ex )
			{
				BFSDebug.e( "FlurryAnalytics.sendError", ex );
			}
		}
	}

	// Flurry application key
	public String m_apiKey;

	// Flurry session started flag
	public boolean m_sessionStarted = false;

	// Flurry logging enabled flag. Set to true for debugging/unit testing only.
	public boolean m_loggingEnabled = false;
}
