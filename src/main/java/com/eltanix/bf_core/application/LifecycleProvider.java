/*
 * Sends Android activity lifecycle events to each registered LifecycleListener, in registration
 * order. Some events are then also forwarded to the native Application class. The listener list is
 * copy-on-write: add and remove build a new list and swap the reference. A loop already iterating
 * the old list is therefore undisturbed when a listener registers or unregisters during a
 * callback.
 */
package com.eltanix.bf_core.application;

import com.eltanix.bf_core.jni.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * A lifecycle provider intercepts application-specific lifecycle hooks and back-calls
 * each registered listener in turn.
 */
public class LifecycleProvider {
    private List<LifecycleListener> m_listeners;
    
    public LifecycleProvider() {
        m_listeners = new ArrayList<LifecycleListener>();
    }
    
    /**
     * Lifecycle listeners are invoked internally to notify their interests
     * of certain lifecycle events.
     * @param listener
     */
    public void addLifecycleListener(LifecycleListener listener) {
        // A listener added during a dispatch is first called on the next event. Duplicates are
        // kept, so registering twice gives two calls per event.
        List<LifecycleListener> newListeners = new ArrayList<LifecycleListener>(m_listeners);
        newListeners.add(listener);
        m_listeners = newListeners;
    }
    
    /**
     * Unregister a previously registered lifecycle listener.
     * @param listener
     */
    public void removeLifecycleListener(LifecycleListener listener) {
        List<LifecycleListener> newListeners = new ArrayList<LifecycleListener>(m_listeners);
        // List.remove drops only the first equal entry, so a listener added twice still gets one
        // call per event after one removal. Removing an unregistered listener changes nothing.
        newListeners.remove(listener);
        m_listeners = newListeners;
    }

    public void onApplicationLaunch() {
        for(LifecycleListener listener : m_listeners) {
            listener.onApplicationLaunch();
        }
        Application.onApplicationLaunch();
    }

    public void onActivityStart(boolean initialLaunch) {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityStart();
        }
        
        // BFSEngineActivity passes true while a splash sequence begun in onCreate is still
        // running. The foreground event is therefore skipped on a fresh launch with splash
        // screens, but sent on later starts such as a return from the background.
        if (!initialLaunch) {
            Application.onApplicationEnterForeground();
        }

    }

    public void onActivityStop() {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityStop();
        }

        Application.onApplicationExitForeground();
    }

    public void onActivityPause() {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityPause();
        }
    }

    public void onActivityResume() {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityResume();
        }
    }

    public void onActivityCreate() {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityCreate();
        }   
    }

    public void onActivityDestroy() {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityDestroy();
        }
    }

    public void onActivityConfigurationChanged( android.content.res.Configuration a_newConfiguration ) {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityConfigurationChanged( a_newConfiguration );
        }
    }

    public void onActivityWindowFocusChanged( boolean hasFocus ) {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityWindowFocusChanged( hasFocus );
        }

        // Focus gain maps to become-active and focus loss to resign-active, both after the
        // listeners have run.
        if (hasFocus) {
            Application.onApplicationBecomeActive();
        } else {
            Application.onApplicationResignActive();
        }
    }

    public void onActivityResult( int a_requestCode, int a_resultCode, android.content.Intent a_data ) {
        for(LifecycleListener listener : m_listeners) {
            listener.onActivityResult( a_requestCode, a_resultCode, a_data );
        }
    }
    
    public void onHandleUrl( String a_url )
    {
        for(LifecycleListener listener : m_listeners) {
            listener.onHandleUrl( a_url );
        }

        Application.onHandleUrl( a_url );
    }
}
