/*
 * Checks Localytics session handling against the LocalyticsSession log. The instance is made
 * before the activity. Events tagged before startSession are dropped, and events with mismatched
 * key/value counts are dropped too. Custom dimensions go with open, close and tagged events. Each
 * pause closes the session and each resume reopens it, with an upload after each open and close.
 */
package com.eltanix.bf_localytics;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

public class LocalyticsTest extends AppTestCase {

	@Test
	public void sessionOpensAndClosesWithTheActivityAndTagsEvents() {
		Localytics localytics = Localytics.getInstance("loc-key", false);
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// Sent before startSession, so it is not logged.
		localytics.tagEvent("before", new String[0], new String[0], 1);
		localytics.setCustomDimensions(new String[] {"paid", "eu"});
		localytics.startSession();
		localytics.tagEvent("buy", new String[] {"item", "shop"}, new String[] {"sword", "main"}, 99);
		// One key and no values, so this event is not logged.
		localytics.tagEvent("short_values", new String[] {"item"}, new String[0], 1);
		localytics.tagScreen("shop");
		// The pause closes the session and uploads 3 records. The resume logs setLoggingEnabled
		// again, then opens and uploads 1 record.
		game.pause().resume();

		List<String> sdk = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSession")) {
			sdk.add(item.msg);
		}
		assertEquals(Arrays.asList("setLoggingEnabled(false)", "LocalyticsSession(loc-key)",
				"open(loc-key, [paid, eu])", "upload(loc-key) records=1",
				"tagEvent(buy, {item=sword, shop=main}, [paid, eu], 99)", "tagScreen(shop)",
				"close(loc-key, [paid, eu])", "upload(loc-key) records=3",
				"setLoggingEnabled(false)", "open(loc-key, [paid, eu])", "upload(loc-key) records=1"), sdk);
	}
}
