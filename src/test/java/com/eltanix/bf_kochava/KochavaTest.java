/*
 * Checks that Kochava, constructed off the main thread, forwards events only after its tracker
 * exists, and reads the SDK calls from the KochavaFeature log. The test builds the activity,
 * constructs the wrapper on a separate thread, sends one event before the main looper idles and
 * more after it. It then expects the first log line to be the feature built for the app id,
 * followed only by the later events.
 */
package com.eltanix.bf_kochava;

import android.os.Looper;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class KochavaTest extends AppTestCase {

	@Test
	public void eventsReachTheTrackerOnceItIsBuilt() throws Exception {
		Robolectric.buildActivity(GameActivity.class).setup();
		// The engine constructs it through JNI from its own thread; the tracker is built on the main thread.
		final Constructor<Kochava> constructor = Kochava.class.getDeclaredConstructor(String.class);
		// The String constructor is not public, so reflection is needed to call it.
		constructor.setAccessible(true);
		final Kochava[] kochava = new Kochava[1];
		Thread engine = new Thread() {
			public void run() {
				try {
					kochava[0] = constructor.newInstance("koch-app");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		engine.start();
		// Joining ensures kochava[0] is assigned before the test thread uses it.
		engine.join();
		// Sent before the main looper runs the tracker's construction, so this event is dropped
		// and never logged.
		kochava[0].trackEvent("early", "dropped");
		shadowOf(Looper.getMainLooper()).idle();
		kochava[0].trackEvent("purchase", "sword");
		// The int 1 and the doubles are logged as 1.0, 2.5 and -3.0, followed by null.
		kochava[0].spacialEvent("jump", 1, 2.5, -3);
		// The parallel key and value arrays reach the SDK as one map.
		kochava[0].identityLinkEvent(new String[] {"email", "id"}, new String[] {"a@b.c", "42"});

		List<String> sdk = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KochavaFeature")) {
			sdk.add(item.msg);
		}
		assertEquals(Arrays.asList("Feature(koch-app)", "event(koch-app, purchase, sword)",
				"eventSpatial(koch-app, jump, 1.0, 2.5, -3.0, null)",
				"linkIdentity(koch-app, {email=a@b.c, id=42})"), sdk);
	}
}
