/*
 * Configures the engine's main activity by overriding its hooks: one splash drawable shown for
 * 3000 ms, a depth buffer, no OpenGL ES 2, and a translucent window.
 */
package com.alvador.ninjump;

import app.notice.ToastNotifier;

import android.os.Bundle;

import com.eltanix.bf_core.application.BFSEngineActivity;
import com.eltanix.bf_core.debug.BFSDebug;

public class GameActivity extends BFSEngineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Called before super.onCreate, so the notifier is started and the log line written before
    	// the engine's own setup runs.
    	ToastNotifier.Start(this, "provider.example");
    			
        BFSDebug.i("GameActivity.onCreate()");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected int[] getSplashScreenResources() {
        return new int[] {
            R.drawable.bfs
        };
    }

    @Override
    protected int getSplashScreenDelayInMillis() {
        return 3000;
    }

    @Override
    public boolean useDepthBuffer() {
        return true;
    }

    @Override
    public boolean useOpenGLESv2() {
        return false;
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
