/*
 * Runs at launch and, for a build whose storefront parameter is "google", checks that Google Play
 * services are available before starting the main activity class registered in the application
 * resources. If they are unavailable, it shows the platform's error dialog and delays the launch.
 * The main activity then starts when that dialog is cancelled or when the request it started
 * returns. Otherwise the main activity starts at once.
 */
package com.eltanix.bf_google_play;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.abc.abc.WindowView;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.BFSApplicationResources;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class CheckGooglePlayServicesVersionActivity extends Activity {
    /**
     * onActivityResult uses this request code to tell the error dialog's resolution flow apart
     * from other results.
     */
    private static final int INSTALL_LATEST_GOOGLE_PLAY_REQUEST_CODE = 659842;

    static public WindowView windowView;

    private void startGameActivity()
    {
        BFSApplicationResources applicationResources = ApplicationContext.getApplicationResources();
        // The target is whatever class the resources register as the main activity, so this
        // activity needs no compile-time link to it.
        Class mainActivityClass =
            applicationResources.getClass(BFSApplicationResources.ClassType.ClassType_MainActivity);

        Intent intent = new Intent(this, mainActivityClass);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This stays true for other storefronts and when services are available, so the launch is
        // immediate in those cases.
        boolean startGameActivity = true;

        if(ApplicationContext.checkBuildConfigurationParameter("storefront", "google")) {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                startGameActivity = false;
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            startGameActivity();
                        }
                    };
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this,
                            INSTALL_LATEST_GOOGLE_PLAY_REQUEST_CODE);
                errorDialog.setOnCancelListener(cancelListener);
                errorDialog.show();
            }
        }

        if (startGameActivity) {
            startGameActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result code for this request, including cancellation, still starts the game.
        if(requestCode == INSTALL_LATEST_GOOGLE_PLAY_REQUEST_CODE) {
            startGameActivity();
        }
    }
}
