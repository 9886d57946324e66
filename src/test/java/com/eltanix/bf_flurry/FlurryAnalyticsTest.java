/*
 * Starts a FlurryAnalytics session with logging on, runs GameActivity through pause, stop, start
 * and resume, then collects the messages logged under the "FlurryAgent" tag with ShadowLog. The
 * expected sequence shows that events logged before startSession or after stopSession never
 * arrive, and that an event whose values do not match its keys is dropped. It also shows that
 * stopping and restarting the activity ends the session and opens a new one.
 */
package com.eltanix.bf_flurry;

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

public class FlurryAnalyticsTest extends AppTestCase {

	@Test
	public void eventsReachFlurryOnlyWithinTheSession() {
		FlurryAnalytics flurry = FlurryAnalytics.getInstance("flurry-key", true);
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		flurry.logEvent("before", new String[0], new String[0]);
		flurry.startSession();
		flurry.logEvent("level_done", new String[] {"level", "score"}, new String[] {"3", "1200"});
		// Two keys with one value: the whole event is dropped rather than sent with a missing
		// value.
		flurry.logEvent("short_values", new String[] {"level", "score"}, new String[] {"3"});
		flurry.logError("save_failed", "disk full");
		// This stop and start produces an end, then a new start with logging enabled again.
		game.pause().stop().start().resume();
		flurry.stopSession();
		flurry.logEvent("after", new String[0], new String[0]);

		List<String> sdk = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			sdk.add(item.msg);
		}
		// logError arrives as onError with an empty third part after the message.
		assertEquals(Arrays.asList("onStartSession(com.alvador.ninjump, flurry-key)", "setLogEnabled(true)",
				"onEvent(level_done, {level=3, score=1200})", "onError(save_failed, disk full, )",
				"onEndSession(com.alvador.ninjump)", "onStartSession(com.alvador.ninjump, flurry-key)",
				"setLogEnabled(true)", "onEndSession(com.alvador.ninjump)"), sdk);
	}
}
