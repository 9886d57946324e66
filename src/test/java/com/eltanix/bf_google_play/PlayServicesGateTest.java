/*
 * Exercises CheckGooglePlayServicesVersionActivity, the gate that either starts GameActivity at
 * once or first shows a dialog. Without the com.google.android.gms package and with the default
 * storefront, it shows an AlertDialog and starts nothing. The dialog's positive button opens that
 * package's store page for a result, with request code 659842. Only a result carrying that code
 * starts the game, even a cancelled one. Installing the package, or setting the storefront
 * configuration parameter to another store, skips the dialog and starts the game straight away.
 */
package com.eltanix.bf_google_play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alvador.ninjump.GameActivity;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.testing.AppTestCase;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Play-services gate's rules; the launcher run in GameAppTest cancels the dialog. */
public class PlayServicesGateTest extends AppTestCase {

	@Test
	public void theDialogsButtonOpensTheStoreAndItsResultStartsTheGame() {
		Activity gate = Robolectric.buildActivity(CheckGooglePlayServicesVersionActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(gate).getNextStartedActivity());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work after the click, so the store activity has been started.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult store = shadowOf(gate).getNextStartedActivityForResult();
		assertEquals(659842, store.requestCode);
		assertEquals("market://details?id=com.google.android.gms", store.intent.getDataString());
		// Clears the started intents, so the checks below see only starts caused by the activity
		// results.
		shadowOf(gate).clearNextStartedActivities();

		// A result with an unrelated request code, even RESULT_OK, must start nothing.
		shadowOf(gate).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertNull(shadowOf(gate).getNextStartedActivity());
		shadowOf(gate).callOnActivityResult(659842, Activity.RESULT_CANCELED, null);
		assertEquals(GameActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withPlayServicesOrAnotherStorefrontTheGameStartsAtOnce() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		assertStartsTheGameAtOnce();

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
		// Reaches ApplicationContext's static configuration map by reflection to change the
		// storefront the gate reads.
		Field parameters = ApplicationContext.class.getDeclaredField("m_configurationParameters");
		parameters.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) parameters.get(null);
		map.put("storefront", "amazon");
		assertStartsTheGameAtOnce();
	}

	private static void assertStartsTheGameAtOnce() {
		// Resets the dialog record, so a null latest dialog proves this gate showed none.
		ShadowDialog.reset();
		Activity gate = Robolectric.buildActivity(CheckGooglePlayServicesVersionActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		Intent game = shadowOf(gate).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
	}
}
