/*
 * Ties a Localytics session to the activity lifecycle. Each instance registers itself with the
 * lifecycle provider, startSession opens and uploads a session, and each pause closes and uploads
 * it. Resume reopens only after startSession has created the session, so the caller's first
 * startSession call turns tracking on. Custom dimensions are passed to open, close and tagEvent,
 * and all state is guarded by the instance lock.
 */
package com.eltanix.bf_localytics;

import android.content.Context;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;
import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Localytics extends LifecycleListener {

    private String                      m_apiKey;
    private boolean                     m_loggingEnabled;
    private LocalyticsSession           m_localyticsSession = null;
    private ArrayList<String>           m_customDimensions = null;

    private Localytics(String apiKey, boolean loggingEnabled, LifecycleProvider lifeCycleProvider)
    {
        super();
        m_apiKey = null;
        m_loggingEnabled = false;
        lifeCycleProvider.addLifecycleListener(this);
        m_apiKey = apiKey;
        m_loggingEnabled = loggingEnabled;
    }

    /**
     * Each call builds a new instance and registers one more lifecycle listener. Nothing is
     * cached.
     */
    public static Localytics getInstance(String apiKey, boolean loggingEnabled) {
        return new Localytics(apiKey, loggingEnabled, ApplicationContext.getLifecycleProvider());
    }

    @Override
    public void onActivityPause()
    {
        stopSession();
    }

    @Override
    public void onActivityResume()
    {
        synchronized(this) {
            // This null check keeps a resume from creating a session before startSession has ever
            // been called.
            if(m_localyticsSession != null) {
                startSession();
            }
        }
    }

    public synchronized void startSession()
    {
        try
        {
            Context context = ApplicationContext.getMainApplicationInstance();
            // This is a static library setting, and it is reapplied on every start.
            LocalyticsSession.setLoggingEnabled(m_loggingEnabled);

            // The session is created once and then reused across every pause and resume cycle.
            if(m_localyticsSession == null) {
                m_localyticsSession = new LocalyticsSession(context, m_apiKey);
            }

            // m_customDimensions is null until setCustomDimensions is called.
            m_localyticsSession.open(m_customDimensions);
            m_localyticsSession.upload();
        }
        catch(Exception ex) {
            BFSDebug.e("Localytics.startSession:", ex);
        }
    }

    private synchronized void stopSession()
    {
        try
        {
            if(m_localyticsSession != null)
            {
                m_localyticsSession.close(m_customDimensions);
                m_localyticsSession.upload();
            }
        }
        catch(Exception ex)
        {
            BFSDebug.e("Localytics.closeSession:", ex);
        }
    }

    public synchronized void tagEvent(
        String event,
        String[] attribute_keys,
        String[] attribute_values,
        long customerValueIncrease
    )
    {
        if(m_localyticsSession != null) {
            try {
                Map<String, String> attributes = new HashMap<String, String>();

                // If attribute_values is shorter than attribute_keys, the index error is caught
                // and logged below, and the event is not sent.
                for (int i = 0; i < attribute_keys.length; i++) {
                    attributes.put(attribute_keys[i], attribute_values[i]);
                }

                m_localyticsSession.tagEvent(event, attributes, m_customDimensions, customerValueIncrease);
            } catch (Exception ex) {
                BFSDebug.e("Localytics.tagEvent:", ex);
            }
        }
    }

    public synchronized void tagScreen(
        String screen
    )
    {
        if(m_localyticsSession != null) {
            try {
                m_localyticsSession.tagScreen(screen);
            } catch (Exception ex) {
                BFSDebug.e("Localytics.tagScreen exception:", ex);
            }
        }
    }

    public synchronized void setCustomDimensions(
        String[] customDimensions
    )
    {
        // The caller's array is copied, and the new list applies from the next open, close or tag
        // call. A null array throws NullPointerException here.
        m_customDimensions = new ArrayList<String>(Arrays.asList(customDimensions));
    }
}
