/*
 * Wraps a Kochava tracker Feature that is created on the main thread with the main activity, and
 * forwards events to it. Every forwarding method locks the instance and drops the call while the
 * tracker is still null, so events sent before the main-thread task runs are lost.
 */
package com.eltanix.bf_kochava;

import android.app.Activity;

import com.eltanix.bf_core.application.ApplicationContext;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.Map;

public class Kochava {
    private Feature m_kochava = null;

    private Kochava(final String appId) {
        // Locking the outer instance makes this assignment visible to the synchronized methods and
        // keeps it from interleaving with them.
        ApplicationContext.runOnMainThread(new Runnable() { public void run() { synchronized (Kochava.this) {
            Activity currentActivity = ApplicationContext.getMainActivityInstance();
            m_kochava = new Feature(currentActivity, appId);
        } } } );
    }

    public synchronized void trackEvent(String eventTitle, String eventValue)
    {
        if (m_kochava != null) {
            m_kochava.event(eventTitle, eventValue);
        }
    }

    public synchronized void spacialEvent(String eventTitle, double x, double y, double z)
    {
        if (m_kochava != null) {
            m_kochava.eventSpatial(eventTitle, x, y, z, null);
        }
    }

    public synchronized void identityLinkEvent(String[] keys, String[] values)
    {
        if (m_kochava != null) {
            Map<String, String> identities = new HashMap<String, String>();
            // values must be at least as long as keys, and a duplicate key keeps its last value.
            for (int scan = 0; scan < keys.length; ++scan) {
                identities.put(keys[scan], values[scan]);
            }
            m_kochava.linkIdentity(identities);
        }
    }
}
