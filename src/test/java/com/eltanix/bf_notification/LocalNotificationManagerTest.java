/*
 * Drives the notification scheduler through its static API the way native code does, then fires
 * the earliest armed alarm by hand and runs the service it starts, so posted notifications,
 * recorded native callbacks and the re-armed alarm can be checked. schedule finds each new id by
 * comparing the stored ids before and after notifyIn. Negative timeouts make a message already due
 * when the alarm fires, while one an hour ahead stays pending so the next alarm time can be
 * compared with its expiration. grouped returns the first shown notification that carries text
 * lines, so a test should leave at most one such notification showing.
 */
package com.eltanix.bf_notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.alvador.ninjump.GameActivity;
import com.alvador.ninjump.R;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications as native schedules them, and the alarm as the system fires it. */
public class LocalNotificationManagerTest extends AppTestCase {
	/**
	 * Prefix of every recorded native callback for a triggered message; full entries append the
	 * quoted category, message and parameter list.
	 */
	private static final String TRIGGERED = "LocalNotificationManager.onLocalNotificationTriggered(";
	/**
	 * One hour in milliseconds, a timeout that stays in the future while the negative ones fire.
	 */
	private static final long HOUR = 3600000;

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Reads the shadow's next alarm, which is null when nothing is armed, so this then fails with
	 * a NullPointerException.
	 */
	private static long alarmTime() {
		return alarms().peekNextScheduledAlarm().triggerAtTime;
	}

	/** The armed alarm goes off: the service it starts handles the intent it was started with. */
	private static void fireAlarm() {
		// Firing in the shadow only sends the PendingIntent; the started service intent is then
		// taken from the application and handled synchronously, so all due work is done when this
		// returns.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(LocalNotificationManager.ServiceImpl.class, started).create().handleIntent();
	}

	/**
	 * Gives the message as the second parameter so each callback can be matched to its message;
	 * fails if notifyIn stored no new id.
	 */
	private static String schedule(String category, String message, long timeout) {
		List<String> before = Arrays.asList(LocalNotificationManager.getScheduledLocalNotifications());
		LocalNotificationManager.notifyIn(category, message, new String[] {"from", message}, timeout);
		for (String id : LocalNotificationManager.getScheduledLocalNotifications()) {
			if (!before.contains(id)) {
				return id;
			}
		}
		throw new AssertionError("not stored: " + message);
	}

	private static CharSequence[] lines(Notification notification) {
		// Null when the notification has no text-lines extra, which is how grouped tells a single
		// message from a list.
		return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
	}

	/** The shown notification that lists several messages. */
	private static Notification grouped() {
		for (StatusBarNotification shown : notifications().getActiveNotifications()) {
			if (lines(shown.getNotification()) != null) {
				return shown.getNotification();
			}
		}
		throw new AssertionError("no grouped notification");
	}

	@Test
	public void dueNotificationsPostOnePerCategoryAndTellNative() {
		// Two due energy messages, one due with an empty category and one an hour out; Energy
		// full, at minus sixty seconds, is the earliest.
		String full = schedule("energy", "Energy full", -60000);
		schedule("energy", "Bonus ready", -30000);
		schedule("", "Come back", -20000);
		String daily = schedule("daily", "Daily reward", HOUR);
		assertEquals(4, LocalNotificationManager.getScheduledLocalNotifications().length);
		LocalNotification stored = LocalNotificationManager.getScheduledLocalNotification(full);
		assertEquals("energy", stored.getCategory());
		assertArrayEquals(new String[] {"from", "Energy full"}, stored.getParameters());
		// The alarm is armed at the earliest stored expiration, the one for Energy full.
		assertEquals(stored.getExpiration(), alarmTime());
		// The alarm starts a service rather than a receiver, which is why fireAlarm builds
		// ServiceImpl from the started service intent.
		assertTrue(shadowOf(alarms().peekNextScheduledAlarm().operation).isService());

		fireAlarm();

		// One notification for the two energy messages and one for the empty category; daily is
		// not yet due.
		assertEquals(2, notifications().getActiveNotifications().length);
		Notification energy = grouped();
		// Newest first: Bonus ready expires at minus thirty seconds, later than Energy full at
		// minus sixty.
		assertArrayEquals(new CharSequence[] {"Bonus ready", "Energy full"}, lines(energy));
		assertEquals(app().getString(R.string.app_name), energy.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon, energy.getSmallIcon().getResId());
		ShadowPendingIntent tap = shadowOf(energy.contentIntent);
		assertTrue(tap.isActivity());
		assertEquals(GameActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
		// Native hears each of the three due messages once, even though two share one
		// notification.
		assertEquals(3, NativeCalls.named(TRIGGERED).size());
		assertTrue(NativeCalls.named(TRIGGERED).contains(TRIGGERED + "\"energy\", \"Energy full\", [\"from\", \"Energy full\"])"));
		// After firing, the alarm moves on to the only unfired message, daily.
		assertEquals(LocalNotificationManager.getScheduledLocalNotification(daily).getExpiration(), alarmTime());
	}

	/** A category's messages share one notification, newest first, at most five lines; no category never groups. */
	@Test
	public void groupsByCategoryNewestFirstUpToFiveLines() {
		// m1 to m6 expire at minus nine down to minus four seconds, so m6 is the newest energy
		// message.
		for (int i = 1; i <= 6; i++) {
			schedule("energy", "m" + i, -10000 + i * 1000);
		}
		schedule("", "a", -2000);
		schedule("", "b", -1000);

		fireAlarm();

		// One energy notification plus one for each uncategorized message, since an empty category
		// does not group.
		assertEquals(3, notifications().getActiveNotifications().length);
		assertArrayEquals(new CharSequence[] {"m6", "m5", "m4", "m3", "m2"}, lines(grouped()));
		// number is five here, matching the lines shown, although six messages share the category.
		assertEquals(5, grouped().number);
		// All eight due messages are reported, m1 included, though no line shows it.
		assertEquals(8, NativeCalls.named(TRIGGERED).size());
	}

	/**
	 * The alarm is re-armed for the next unfired one, after firing and after boot; a message due
	 * later updates its category's shown notification, and native hears only the new one.
	 */
	@Test
	public void reArmsAndLaterMessagesJoinTheShownOne() {
		schedule("energy", "first", -5000);
		String later = schedule("daily", "later", HOUR);
		fireAlarm();
		long laterTime = LocalNotificationManager.getScheduledLocalNotification(later).getExpiration();
		// first has fired and later is still pending, so the alarm now waits for later.
		assertEquals(laterTime, alarmTime());

		// second is already due, but nothing is shown until the alarm is fired by hand again.
		schedule("energy", "second", -1000);
		// Clearing the recording lets the next check prove first is not reported a second time.
		NativeCalls.clear();
		fireAlarm();
		assertEquals(1, notifications().getActiveNotifications().length);
		// The energy notification already shown now lists both lines instead of a second
		// notification appearing.
		assertArrayEquals(new CharSequence[] {"second", "first"}, lines(grouped()));
		assertEquals(Arrays.asList(TRIGGERED + "\"energy\", \"second\", [\"from\", \"second\"])"), NativeCalls.named(TRIGGERED));
		assertEquals(laterTime, alarmTime());

		// A reboot drops the alarm; the boot broadcast arms it again.
		AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarms().peekNextScheduledAlarm().operation);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
		// The boot receiver runs on the main looper, so it must be idled before the alarm is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(laterTime, alarmTime());
	}

	/** Cancel drops the stored notification and its shown one; an unknown id changes nothing. */
	@Test
	public void cancelRemovesStoredAndShown() {
		String shown = schedule("energy", "shown", -1000);
		String later = schedule("daily", "later", HOUR);
		fireAlarm();
		assertEquals(1, notifications().getActiveNotifications().length);

		// An unknown id neither throws nor removes anything.
		LocalNotificationManager.cancelScheduledLocalNotification("no-such-id");
		LocalNotificationManager.cancelScheduledLocalNotification(shown);

		// Only the pending daily id remains stored.
		assertArrayEquals(new String[] {later}, LocalNotificationManager.getScheduledLocalNotifications());
		assertNull(LocalNotificationManager.getScheduledLocalNotification(shown));
		// The cancelled message's shown notification is removed too.
		assertEquals(0, notifications().getActiveNotifications().length);
	}
}
