/*
 * Asks Information about the device that Robolectric simulates and compares each answer with what
 * that device reports. The first test shows the usable display size equals the full display until
 * GameActivity has created its game view, then follows that view, the same size the native create
 * call receives. The second changes screen qualifiers, connectivity and the default Locale in the
 * middle of the test and checks that each answer follows the change without restarting anything.
 * The default Locale is JVM-wide, so it is saved when the test object is built and put back after
 * every test.
 */
package com.eltanix.bf_core.information;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.alvador.ninjump.GameActivity;
import com.eltanix.bf_core.application.BFSEngineApplication;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the engine asks about the device, answered from the device Robolectric gives. */
public class InformationTest extends AppTestCase {
	/**
	 * JUnit builds a fresh instance for each test, so this holds the default Locale as it stood
	 * before that test changed it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void usableDisplaySizeIsTheGLSurfaceOnceTheEngineHasOne() throws Exception {
		// With no activity started there is no game view yet, so the usable size falls back to the
		// full display.
		assertEquals(Information.getDisplayWidth(), Information.getUsableDisplayWidth());
		assertEquals(Information.getDisplayHeight(), Information.getUsableDisplayHeight());

		Robolectric.buildActivity(GameActivity.class).setup();
		// The GL thread stand-in reports the surface once the splash has made way for the game view.
		long end = System.currentTimeMillis() + 6000;
		while (Information.getUsableDisplayHeight() == Information.getDisplayHeight() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		View surface = BFSEngineApplication.getEngine().getGameView();
		assertEquals(surface.getWidth(), Information.getUsableDisplayWidth());
		assertEquals(surface.getHeight(), Information.getUsableDisplayHeight());
		// NativeCalls records native calls as text, so this shows the engine passed exactly the
		// view's width and height to the native side.
		assertTrue(NativeCalls.lines().contains("NativeBridge.nativeCreate(" + surface.getWidth() + ", " + surface.getHeight() + ")"));
		// The view is strictly smaller than the display, so the earlier equality could not hold by
		// accident.
		assertTrue(Information.getUsableDisplayHeight() < Information.getDisplayHeight());

		assertEquals("1.0", Information.getApplicationVersion());
		assertEquals("com.alvador.ninjump", Information.getApplicationName());
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getPath(), Information.getApplicationRootWritePath());
		assertEquals(Build.MODEL, Information.getDeviceModel());
		// Default qualifiers give a normal screen at medium density, which Information names
		// "normal" and "medium" and does not count as a tablet.
		assertEquals("normal", Information.getScreenLayout());
		assertEquals("medium", Information.getDensityDPI());
		assertFalse(Information.isTabletDevice());
		assertEquals("1.1", Information.getOpenGLContextVersion());
	}

	@Test
	public void screenClassNetworkAndLocaleFollowTheDeviceAsItChanges() {
		Robolectric.buildActivity(GameActivity.class).setup();
		// Qualifiers change at run time; an xlarge screen counts as a tablet, and "land" is what
		// makes the width exceed the height.
		RuntimeEnvironment.setQualifiers("xlarge-land-xhdpi");
		assertTrue(Information.isTabletDevice());
		assertEquals("xtralarge", Information.getScreenLayout());
		assertEquals("xtrahigh", Information.getDensityDPI());
		assertTrue(Information.getDisplayWidth() > Information.getDisplayHeight());

		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no active network the type is "none" and the device reports no connection.
		connectivity.setActiveNetworkInfo(null);
		assertEquals("none", Information.getNetworkTypeAsString());
		assertFalse(Information.isConnectedToNetwork());
		// Registering a connected entry under TYPE_WIFI, while the active network is still
		// cleared, changes the answer from "none" to "wwan".
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("wwan", Information.getNetworkTypeAsString());

		// This locale is zh_TW and Locale.getScript() is empty for it, yet "Hant" is expected, so
		// Information works out the script from more than that method.
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		assertEquals("zh", Information.getLanguage());
		assertEquals("Hant", Information.getLanguageScript());
		assertEquals("TW", Information.getCountryCode());
		Locale.setDefault(Locale.CANADA_FRENCH);
		// fr_CA gets no script at all, an empty string and not null.
		assertEquals("", Information.getLanguageScript());
	}
}
