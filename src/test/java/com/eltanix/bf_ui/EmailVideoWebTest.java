/*
 * Starts the email, video and web components for the engine from a running GameActivity, builds
 * the activity each one requested from its intent, closes it as a user would and returns its
 * result so the component reports to native. started keeps the last request, and returnFrom and
 * the result checks reuse it, so each open or mail call must come before its matching return.
 * External links are checked as plain started activities, which report nothing.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alvador.ninjump.GameActivity;
import com.eltanix.bf_core.filesystem.BFSDataFile;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Email, video, web view and external links, started for the engine from the game. */
public class EmailVideoWebTest extends AppTestCase {
	private GameActivity game;
	/**
	 * The last request the game made for a result, kept so results go back under its intent and
	 * request code.
	 */
	private ShadowActivity.IntentForResult started;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@After
	public void forgetCachedDataDirectory() throws Exception {
		// Each test's application has its own files dir; BFSDataFile caches the first one it sees.
		Field field = BFSDataFile.class.getDeclaredField("m_dataLocation");
		field.setAccessible(true);
		// The target argument is null because the field is static.
		field.set(null, null);
	}

	/** The intent the game started for a result, with the request code; idles first. */
	private Intent started() {
		// Requests are posted to the main looper, so idling comes before reading them.
		shadowOf(Looper.getMainLooper()).idle();
		started = shadowOf(game).getNextStartedActivityForResult();
		return started.intent;
	}

	/** The mail the chooser offers to send. */
	private Intent mail() {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent as its extra.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private <T extends Activity> T open(Class<T> type) {
		// Builds the activity from the very intent the game started, so its extras arrive as sent.
		return Robolectric.buildActivity(type, started()).setup().get();
	}

	/** The closed activity's result goes back to the game. */
	private void returnFrom(Activity activity) {
		// The activity must already be finishing; its result code and data then go to the game as
		// the system would deliver them.
		assertTrue(activity.isFinishing());
		shadowOf(game).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ViewGroup content(Activity activity) {
		// The activity's content frame; the tests reach their views by child position under it.
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	@Test
	public void emailVideoWebAndLinksReachTheirTargets() {
		EmailCompose email = new EmailCompose();
		email.addToRecipient("a@example.com");
		email.addToRecipient("b@example.com");
		email.setSubject("High score");
		email.setHTMLBody("<b>1200</b> points");
		// Two recipients, a subject and an HTML body; the id 70 comes back in the callback.
		assertTrue(email.send(70));
		Intent mail = mail();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertArrayEquals(new String[] {"a@example.com", "b@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("High score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body reaches EXTRA_TEXT with its tags gone, leaving 1200 points.
		assertEquals("1200 points", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// RESULT_OK reports false for cancelled.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, null);

		assertTrue(new VideoPlayer().show("raw/intro.mp4", 80));
		VideoActivity video = open(VideoActivity.class);
		ViewGroup layout = (ViewGroup) content(video).getChildAt(0);
		VideoView player = (VideoView) layout.getChildAt(0);
		// A raw path with no scheme becomes an android.resource URI under the package, with .mp4
		// dropped.
		assertEquals("android.resource://com.alvador.ninjump/raw/intro", shadowOf(player).getVideoURIString());
		// The layout's second child closes the video.
		layout.getChildAt(1).performClick();
		returnFrom(video);

		// Orientation 1 gives landscape; the later test shows 0 gives portrait and 2 leaves it
		// unspecified.
		assertTrue(new WebView().show("http://127.0.0.1:8080/news.html", "document.title='read';", 1, 90));
		WebViewActivity web = open(WebViewActivity.class);
		android.webkit.WebView page = (android.webkit.WebView) content(web).getChildAt(0);
		assertEquals("http://127.0.0.1:8080/news.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
		// The page finishes loading: the engine's script runs on it.
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1:8080/news.html");
		// The script is wrapped in a function that is called at once and loaded as a javascript:
		// URL.
		assertEquals("javascript:(function() { document.title='read'; })();", shadowOf(page).getLastLoadedUrl());
		web.onBackPressed();
		returnFrom(web);

		// Links start a plain VIEW activity, not one for a result, so they add no callback.
		URLHandler.openExternalURL("https://example.com/news?from=game");
		Intent link = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/news?from=game", link.getDataString());
		URLHandler.openExternalUri(Uri.parse("mailto:support@example.com"));
		assertEquals("mailto:support@example.com", shadowOf(game).getNextStartedActivity().getDataString());

		// The email result was OK, so it reports false; video and web report only their ids.
		assertEquals(Arrays.asList("EmailCompose.emailComposeDismissed(false, 70)",
				"VideoPlayer.videoActivityDismissed(80)", "WebView.webViewDismissed(90)"), NativeCalls.callbacks());
	}

	@Test
	public void plainBodyIsSentAsGivenAndOnlyItsOwnResultCounts() {
		EmailCompose email = new EmailCompose();
		email.setPlainTextBody("Hi,\nI scored 10 < 20 & lost");
		// No recipient was added, so no EXTRA_EMAIL is set.
		email.send(71);
		Intent mail = mail();
		assertEquals("text/plain", mail.getType());
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A plain body goes through unchanged, newline and markup characters included.
		assertEquals("Hi,\nI scored 10 < 20 & lost", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// A result under an unrelated request code is ignored.
		game.onActivityResult(12345, Activity.RESULT_OK, null);
		// RESULT_CANCELED reports true for cancelled.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// Once answered, the compose no longer listens.
		game.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("EmailCompose.emailComposeDismissed(true, 71)"), NativeCalls.callbacks());
	}

	@Test
	public void videoTakesPlainUrisAsGivenAndEndsOnCompletion() {
		new VideoPlayer().show("file:///sdcard/movie.mp4", 81);
		VideoActivity video = open(VideoActivity.class);
		VideoView player = (VideoView) ((ViewGroup) content(video).getChildAt(0)).getChildAt(0);
		assertEquals("file:///sdcard/movie.mp4", shadowOf(player).getVideoURIString());
		// Playback completion finishes the activity just as the close button does.
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		returnFrom(video);
		// Only a dot after the last slash is an extension.
		new VideoPlayer().show("raw/clips/v1.0/outro", 82);
		// The dot in v1.0 sits in a directory name, so nothing is stripped.
		assertEquals("android.resource://com.alvador.ninjump/raw/clips/v1.0/outro", started().getStringExtra(VideoActivity.EXTRA_VIDEO_URI));
		assertEquals(Arrays.asList("VideoPlayer.videoActivityDismissed(81)"), NativeCalls.callbacks());
	}

	@Test
	public void webPagesComeFromAssetsAndDataFiles() {
		// Writes help.html into the app's data directory, which data/ paths read from.
		BFSDataFile file = new BFSDataFile();
		file.open("/help.html", "rw");
		file.setData("<html><body>Help</body></html>".getBytes());
		file.close();

		// A data/ page is read from the file and loaded as HTML data rather than by URL.
		new WebView().show("data/help.html", "showTip();", 2, 91);
		WebViewActivity web = open(WebViewActivity.class);
		android.webkit.WebView page = (android.webkit.WebView) content(web).getChildAt(0);
		ShadowWebView.LoadData data = shadowOf(page).getLastLoadData();
		assertEquals("<html><body>Help</body></html>", data.data);
		assertEquals("text/html", data.mimeType);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, web.getRequestedOrientation());
		// The script still runs after a data load, whatever URL onPageFinished receives.
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		assertEquals("javascript:(function() { showTip(); })();", shadowOf(page).getLastLoadedUrl());
		web.onBackPressed();
		returnFrom(web);

		new WebView().show("assets/configuration.json", null, 0, 92);
		web = open(WebViewActivity.class);
		page = (android.webkit.WebView) content(web).getChildAt(0);
		// An assets/ page is read from the app's assets and loaded as data, here JSON with a
		// configuration key.
		assertTrue(shadowOf(page).getLastLoadData().data.contains("\"configuration\""));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.getRequestedOrientation());
		web.onBackPressed();
		returnFrom(web);

		// A missing page loads nothing; the view still closes and answers.
		new WebView().show("assets/missing.html", null, 2, 93);
		web = open(WebViewActivity.class);
		page = (android.webkit.WebView) content(web).getChildAt(0);
		// A missing asset sets no load data at all.
		assertNull(shadowOf(page).getLastLoadData());
		web.onBackPressed();
		returnFrom(web);
		assertEquals(Arrays.asList("WebView.webViewDismissed(91)", "WebView.webViewDismissed(92)", "WebView.webViewDismissed(93)"), NativeCalls.callbacks());
	}
}
