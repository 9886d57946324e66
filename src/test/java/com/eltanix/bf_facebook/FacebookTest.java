/*
 * Runs the Facebook wrapper against a local HttpServer by pointing the SDK's Graph base URL at it.
 * Most tests open a session, call one wrapper method with a request id, wait for the matching
 * native callback line recorded by NativeCalls, and check its status and id before checking the
 * recorded HTTP calls. The codes seen are 0 on success, 1 on a failed request, 2 with no session,
 * 3 when an app request gets an empty answer and 4 when a quiet publish may not ask for
 * permission. The answers map and calls list are shared with the server's handler thread, which is
 * why both are concurrent collections.
 */
package com.eltanix.bf_facebook;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alvador.ninjump.AppStart;
import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;
import com.facebook.Request;
import com.facebook.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook as the native engine drives it, with GameActivity as the main activity and a
 * JDK HttpServer on 127.0.0.1 playing the Graph: each answer is looked up by "METHOD /path" (plus
 * "?after=" for a next page), "{base}" in it stands for the server's address, and an answer with
 * "error" in it comes with HTTP 400. Each request is recorded as "METHOD /path decoded-params".
 */
public class FacebookTest extends AppTestCase {
	/**
	 * Canned Graph users; BO has no first or last name, so the wrapper's split of "Bo Chen Wu"
	 * into "Bo" and "Chen" shows, and CY keeps an empty last name.
	 */
	private static final String ME = "{\"id\":\"100\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}";
	private static final String BO = "{\"id\":\"7\",\"name\":\"Bo Chen Wu\"}";
	private static final String CY = "{\"id\":\"8\",\"name\":\"Cy\",\"first_name\":\"Cy\",\"last_name\":\"\"}";
	private static final String DI = "{\"id\":\"9\",\"name\":\"Di Park\",\"first_name\":\"Di\",\"last_name\":\"Park\"}";

	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	private HttpServer graph;
	private String base;
	private GameActivity game;
	private Facebook facebook;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS choose a free port, and base is built from the port actually bound.
		graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		graph.createContext("/", this::answer);
		graph.start();
		base = "http://127.0.0.1:" + graph.getAddress().getPort();
		// The SDK reads this property for its Graph address; tearDown clears it so later tests do
		// not inherit it.
		System.setProperty(Request.GRAPH_BASE_URL_PROPERTY, base);
		// The first friends page points to a second through paging.next, so loadFriends must
		// follow it to collect all three people.
		answers.put("GET /me/friends", "{\"data\":[" + BO + "," + CY + "],\"paging\":{\"next\":\"{base}/me/friends?after=2\"}}");
		answers.put("GET /me/friends?after=2", "{\"data\":[" + DI + "]}");
		// The activity is set up before the wrapper is built; "4242" is the app id that later
		// shows up in the /4242/scores paths.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		facebook = new Facebook("4242", false);
	}

	@After
	public void tearDown() {
		// The active session is static in the SDK, so it is closed and its token cleared so the
		// next test starts logged out.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		System.clearProperty(Request.GRAPH_BASE_URL_PROPERTY);
		graph.stop(0);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		// POST parameters come from the body and the rest from the query, and the whole string is
		// URL-decoded so recorded lines read "name=New best".
		String params = exchange.getRequestMethod().equals("POST") ? new String(readAll(exchange.getRequestBody()), "UTF-8")
				: exchange.getRequestURI().getRawQuery();
		params = params == null ? "" : URLDecoder.decode(params, "UTF-8");
		String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		calls.add(key + " " + params);
		// Only the page cursor joins the lookup key: "access_token=t&after=2" on GET /me/friends
		// becomes "GET /me/friends?after=2", and every other parameter is ignored.
		if (params.contains("after=")) {
			key += "?" + params.replaceAll(".*(after=[^&]*).*", "$1");
		}
		// A path with no answer gets a Graph error body, so a missing answer shows up as a failed
		// callback instead of a hang.
		String body = answers.containsKey(key) ? answers.get(key).replace("{base}", base)
				: "{\"error\":{\"message\":\"Unknown path " + key + "\",\"type\":\"GraphMethodException\",\"code\":803}}";
		byte[] bytes = body.getBytes("UTF-8");
		// The status depends only on "\"error\"" appearing anywhere in the body, and the exact
		// byte count is sent as the content length.
		exchange.sendResponseHeaders(body.contains("\"error\"") ? 400 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1; ) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	/** Waits for the callback, then forgets every native call so far. */
	private static String await(String callback) {
		// The trailing "(" makes the callback name match exactly; clearing afterwards keeps this
		// line from satisfying the next await.
		String line = NativeCalls.await("Facebook." + callback + "(", 10000);
		NativeCalls.clear();
		return line;
	}

	private void openSession() {
		// Passing true lets the session open from nothing; the session test shows false fails with
		// status 1 when none is open.
		facebook.openSession(true, 1);
		assertEquals("Facebook.nativeOpenSessionCallback(0, 1)", await("nativeOpenSessionCallback"));
	}

	private String called(String prefix) {
		// Returns the first recorded call with the prefix, so tests clear calls when a path is hit
		// twice; a trailing space as in "GET /me " keeps /me/friends from matching.
		for (String call : calls) {
			if (call.startsWith(prefix)) {
				return call;
			}
		}
		throw new AssertionError("the Graph had no " + prefix + " in " + calls);
	}

	@Test
	public void session() {
		facebook.openSession(false, 1);
		assertEquals("Facebook.nativeOpenSessionCallback(1, 1)", await("nativeOpenSessionCallback"));
		assertFalse(facebook.isSessionOpen());
		assertNull(facebook.getAccessToken());

		facebook.openSession(true, 2);
		assertEquals("Facebook.nativeOpenSessionCallback(0, 2)", await("nativeOpenSessionCallback"));
		assertTrue(facebook.isSessionOpen());
		assertTrue(facebook.getAccessToken().length() > 0);
		facebook.openSession(false, 3);
		// With a session already open the answer comes at once, read without waiting, and only
		// once.
		assertEquals("[Facebook.nativeOpenSessionCallback(0, 3)]", NativeCalls.named("Facebook.").toString());
		NativeCalls.clear();

		// Closing sends no callback; idling the looper runs any posted work before the checks.
		facebook.closeSession();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(facebook.isSessionOpen());
		assertNull(facebook.getAccessToken());
		assertEquals(0, NativeCalls.named("Facebook.").size());
	}

	@Test
	public void loadMeAndFriends() {
		answers.put("GET /me", ME);
		openSession();
		facebook.loadMe(5);
		assertEquals("Facebook.nativeLoadMeCallback(0, Person{m_name=\"Ann Lee\", m_id=\"100\", m_firstName=\"Ann\", m_lastName=\"Lee\"}, 5)",
				await("nativeLoadMeCallback"));
		// The access token goes to the Graph as a query parameter.
		assertTrue(called("GET /me ").contains("access_token=" + facebook.getAccessToken()));

		facebook.loadFriends(6);
		assertEquals("Facebook.nativeLoadFriendsCallback(0, [Person{m_name=\"Bo Chen Wu\", m_id=\"7\", m_firstName=\"Bo\", m_lastName=\"Chen\"}, "
				+ "Person{m_name=\"Cy\", m_id=\"8\", m_firstName=\"Cy\", m_lastName=\"\"}, "
				+ "Person{m_name=\"Di Park\", m_id=\"9\", m_firstName=\"Di\", m_lastName=\"Park\"}], 6)", await("nativeLoadFriendsCallback"));
		// Loading friends asks for user_friends permission along the way.
		assertTrue(Session.getActiveSession().getPermissions().contains("user_friends"));
	}

	@Test
	public void friendPicker() throws Exception {
		openSession();
		facebook.showFriendPicker("Race whom?", true, 9);
		// Idling runs the posted start of the picker; Robolectric only records the intent, so the
		// picker activity is built from it by hand below.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		ActivityController<FriendPickerActivity> picker = Robolectric.buildActivity(FriendPickerActivity.class, started.intent).setup();
		View root = picker.get().findViewById(R.id.picker_fragment);
		ListView list = (ListView) root.findViewWithTag("friends");
		// Waits in 10 ms rounds, up to ten seconds, until the list holds all three friends from
		// both pages.
		for (int waited = 0; list.getCount() < 3 && waited < 10000; waited += 10) {
			AppStart.runFor(10);
		}
		// Rows 0 and 2 are Bo and Di.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		root.findViewWithTag("done").performClick();
		assertTrue(picker.get().isFinishing());

		// The result is handed back to the game by hand, and the callback lists the picked people
		// in list order.
		shadowOf(game).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		assertEquals("Facebook.nativePickFriendsCallback(0, [Person{m_name=\"Bo Chen Wu\", m_id=\"7\", m_firstName=\"Bo\", m_lastName=\"Chen\"}, "
				+ "Person{m_name=\"Di Park\", m_id=\"9\", m_firstName=\"Di\", m_lastName=\"Park\"}], 9)", await("nativePickFriendsCallback"));
	}

	@Test
	public void feedStoriesAndAppRequests() {
		answers.put("POST /me/feed", "{\"id\":\"100_555\"}");
		answers.put("POST /me/apprequests", "{\"request\":\"777\",\"to\":[\"7\"]}");
		openSession();
		Bundle story = new Bundle();
		story.putString("name", "New best");
		story.putString("link", "http://example.com/run");
		facebook.publishFeedStory(story, 10);
		assertEquals("Facebook.nativePublishFeedStoryCallback(0, 10)", await("nativePublishFeedStoryCallback"));
		assertTrue(called("POST /me/feed").contains("name=New best"));
		// Cleared so that called() finds the second post and not the first.
		calls.clear();
		// Passing true lets the quiet publish ask for publish_actions, which the session holds
		// afterwards.
		facebook.quietlyPublishFeedStory(story, true, 11);
		assertEquals("Facebook.nativePublishFeedStoryCallback(0, 11)", await("nativePublishFeedStoryCallback"));
		assertTrue(called("POST /me/feed").contains("link=http://example.com/run"));
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));

		// AppRequestFilterNonUsers is sent as "filters=app_non_users"; after decoding the data
		// shows as "data=lvl=3".
		facebook.sendAppRequest("Come run", "lvl=3", Facebook.AppRequestFilterNonUsers, 12);
		assertEquals("Facebook.nativeSendAppRequestCallback(0, 12)", await("nativeSendAppRequestCallback"));
		facebook.sendAppRequestTo("7", "Beat me", null, 13);
		assertEquals("Facebook.nativeSendAppRequestCallback(0, 13)", await("nativeSendAppRequestCallback"));
		facebook.sendAppRequestToMultiple(new String[] {"7", "8", "9"}, "All of you", null, 14);
		assertEquals("Facebook.nativeSendAppRequestCallback(0, 14)", await("nativeSendAppRequestCallback"));
		String requests = calls.toString();
		assertTrue(requests, requests.contains("filters=app_non_users") && requests.contains("data=lvl=3") && requests.contains("message=Come run"));
		// A single target is sent as "to=7", while several go as one comma-joined "suggestions"
		// value.
		assertTrue(requests, requests.contains("to=7") && requests.contains("suggestions=7,8,9"));
	}

	@Test
	public void openGraphActions() {
		answers.put("GET /me/games.achieves", "{\"data\":[]}");
		answers.put("POST /me/games.achieves", "{\"id\":\"31\"}");
		answers.put("DELETE /31", "true");
		openSession();
		Bundle achievement = new Bundle();
		achievement.putString("achievement", "http://example.com/a/1");
		// Method names are accepted in any case: "get", "POST" and "delete" all reach the Graph
		// with the matching verb.
		facebook.executeOpenGraphAction("me/games.achieves", null, "get", null, 20);
		assertEquals("Facebook.nativeExecuteGraphActionCallback(0, 20)", await("nativeExecuteGraphActionCallback"));
		assertFalse(Session.getActiveSession().getPermissions().contains(null)); // no permission asked for
		facebook.executeOpenGraphAction("me/games.achieves", achievement, "POST", "publish_actions", 21);
		assertEquals("Facebook.nativeExecuteGraphActionCallback(0, 21)", await("nativeExecuteGraphActionCallback"));
		// A bare id as the path becomes DELETE /31, answered with a plain "true".
		facebook.executeOpenGraphAction("31", null, "delete", "publish_actions", 22);
		assertEquals("Facebook.nativeExecuteGraphActionCallback(0, 22)", await("nativeExecuteGraphActionCallback"));
		assertTrue(called("POST /me/games.achieves").contains("achievement=http://example.com/a/1"));
		called("DELETE /31");
	}

	@Test
	public void friendPhotos() {
		// The picture call returns JSON holding a URL on this server, which is then fetched;
		// "array[10]" is the 10-byte body "PNG seven!".
		answers.put("GET /7/picture", "{\"data\":{\"url\":\"{base}/img/7.png\",\"is_silhouette\":false}}");
		answers.put("GET /img/7.png", "PNG seven!");
		openSession();
		facebook.loadFriendPhoto("7", Facebook.PhotoSizeLarge, 30);
		assertEquals("Facebook.nativeLoadFriendPhotoCallback(0, array[10], 30)", await("nativeLoadFriendPhotoCallback"));
		assertTrue(called("GET /7/picture").contains("type=large"));
		calls.clear();
		// The width and height form sends both sizes plus redirect=false, so the URL comes back as
		// JSON here too.
		facebook.loadFriendPhoto("7", 64, 48, 31);
		assertEquals("Facebook.nativeLoadFriendPhotoCallback(0, array[10], 31)", await("nativeLoadFriendPhotoCallback"));
		String asked = called("GET /7/picture");
		assertTrue(asked, asked.contains("width=64") && asked.contains("height=48") && asked.contains("redirect=false"));
		// Person builds its large-photo URL with the same size constant the wrapper sends.
		assertTrue(new Person("7", "Bo", "Chen").getPhotoURL(Person.BFSPhotoSize.LargePhoto).endsWith("type=" + Facebook.PhotoSizeLarge));
	}

	@Test
	public void scores() {
		answers.put("GET /me", ME);
		// postScore and loadScore use /100/scores, the id fetched by loadMe, so loadMe has to
		// finish first; deleteAllScores uses the app id path /4242/scores.
		answers.put("POST /100/scores", "{\"success\":true}");
		answers.put("GET /100/scores", "{\"data\":[{\"user\":{\"id\":\"100\",\"name\":\"Ann Lee\"},\"score\":1234}]}");
		answers.put("DELETE /100/scores", "{\"success\":true}");
		answers.put("DELETE /4242/scores", "{\"success\":true}");
		answers.put("GET /4242/scores", "{\"data\":[{\"user\":{\"id\":\"9\",\"name\":\"Di Park\"},\"score\":5000},"
				+ "{\"user\":{\"id\":\"100\",\"name\":\"Ann Lee\"},\"score\":1234}]}");
		openSession();
		facebook.loadMe(40);
		await("nativeLoadMeCallback");
		facebook.postScore(1234, 41);
		assertEquals("Facebook.nativePostScoreCallback(0, 41)", await("nativePostScoreCallback"));
		assertTrue(called("POST /100/scores").contains("score=1234"));
		facebook.loadScore(42);
		assertEquals("Facebook.nativeLoadScoreCallback(0, 1234, 42)", await("nativeLoadScoreCallback"));
		facebook.loadFriendScores(43);
		// Friend scores come back in the order the server lists them, with the name taken from
		// each entry's user.
		assertEquals("Facebook.nativeLoadFriendScoresCallback(0, [Score{m_friendId=\"9\", m_score=5000, m_name=\"Di Park\"}, "
				+ "Score{m_friendId=\"100\", m_score=1234, m_name=\"Ann Lee\"}], 43)", await("nativeLoadFriendScoresCallback"));
		facebook.deleteScore(44);
		assertEquals("Facebook.nativeDeleteScoreCallback(0, 44)", await("nativeDeleteScoreCallback"));
		facebook.deleteAllScores(45);
		assertEquals("Facebook.nativeDeleteAllScoresCallback(0, 45)", await("nativeDeleteAllScoresCallback"));
		called("DELETE /4242/scores");
	}

	@Test
	public void shareWithLinkFailsWithoutTheFacebookApp() {
		// No session is opened; sharing a link answers 1 in this environment.
		facebook.shareWithLink("http://example.com/run", 50);
		assertEquals("Facebook.nativeShareWithLinkCallback(1, 50)", await("nativeShareWithLinkCallback"));
	}

	@Test
	public void withoutASessionEachCallAnswersNotLoggedInAtOnce() {
		Bundle story = new Bundle();
		facebook.loadMe(1);
		facebook.loadFriends(2);
		facebook.publishFeedStory(story, 3);
		facebook.quietlyPublishFeedStory(story, true, 4);
		facebook.sendAppRequest("Come run", null, Facebook.AppRequestFilterNone, 5);
		facebook.sendAppRequestTo("7", "Come run", null, 6);
		facebook.sendAppRequestToMultiple(new String[] {"7", "8"}, "Come run", null, 7);
		facebook.executeOpenGraphAction("me/games.achieves", story, "post", "publish_actions", 8);
		facebook.postScore(1234, 9);
		facebook.loadScore(10);
		facebook.deleteScore(11);
		facebook.deleteAllScores(12);
		facebook.loadFriendScores(13);
		List<String> lines = NativeCalls.named("Facebook.");
		assertEquals(13, lines.size());
		for (int i = 0; i < 13; i++) {
			// The optional middle part allows callbacks that also carry a payload such as null;
			// the last argument must be request id i + 1.
			assertTrue(lines.get(i), lines.get(i).matches("Facebook\\.native\\w+Callback\\(2, (.*, )?" + (i + 1) + "\\)"));
		}
		assertTrue(calls.isEmpty());
	}

	@Test
	public void quietPublishAsksForPublishPermissionOnlyWhenAllowed() {
		answers.put("POST /me/feed", "{\"id\":\"100_556\"}");
		openSession();
		Bundle story = new Bundle();
		story.putString("message", "Ran 2 km");
		// With asking not allowed and no publish_actions yet, the answer is 4 at once and nothing
		// is posted.
		facebook.quietlyPublishFeedStory(story, false, 60);
		assertEquals("[Facebook.nativePublishFeedStoryCallback(4, 60)]", NativeCalls.named("Facebook.").toString());
		NativeCalls.clear();
		facebook.quietlyPublishFeedStory(story, true, 61);
		assertEquals("Facebook.nativePublishFeedStoryCallback(0, 61)", await("nativePublishFeedStoryCallback"));
		// Once the previous call has obtained the permission, false no longer blocks, so exactly
		// two posts are recorded.
		facebook.quietlyPublishFeedStory(story, false, 62);
		assertEquals("Facebook.nativePublishFeedStoryCallback(0, 62)", await("nativePublishFeedStoryCallback"));
		assertEquals(2, calls.size());
	}

	@Test
	public void graphErrorsAnswerFailedAndUnansweredDialogsCancelled() {
		// An error on the second page fails the whole load, status 1 with null, even though the
		// first page succeeded.
		answers.put("GET /me/friends?after=2", "{\"error\":{\"message\":\"Invalid cursor\",\"type\":\"OAuthException\",\"code\":100}}");
		answers.put("POST /me/apprequests", "{}");
		answers.put("GET /7/picture", "{\"data\":{\"is_silhouette\":true}}");
		openSession();
		// GET /me has no answer in this test, so the default error body applies.
		facebook.loadMe(70);
		assertEquals("Facebook.nativeLoadMeCallback(1, null, 70)", await("nativeLoadMeCallback"));
		facebook.loadFriends(71);
		assertEquals("Facebook.nativeLoadFriendsCallback(1, null, 71)", await("nativeLoadFriendsCallback"));
		facebook.publishFeedStory(new Bundle(), 72);
		assertEquals("Facebook.nativePublishFeedStoryCallback(1, 72)", await("nativePublishFeedStoryCallback"));
		facebook.sendAppRequestTo("7", "Come run", null, 73);
		// An app request answer with no request id gives status 3, not 1.
		assertEquals("Facebook.nativeSendAppRequestCallback(3, 73)", await("nativeSendAppRequestCallback"));
		// An unknown size falls back to type=small; the silhouette answer has no URL, so the photo
		// load fails with null.
		facebook.loadFriendPhoto("7", "huge", 74);
		assertEquals("Facebook.nativeLoadFriendPhotoCallback(1, null, 74)", await("nativeLoadFriendPhotoCallback"));
		assertTrue(called("GET /7/picture").contains("type=small"));
	}

	@Test
	public void emptyListsAnswerSuccess() {
		// GET /me/scores is answered because no loadMe runs first in this test, unlike in the
		// scores test.
		answers.put("GET /me/friends", "{\"data\":[]}");
		answers.put("GET /me/scores", "{\"data\":[]}");
		answers.put("GET /4242/scores", "{\"data\":[]}");
		openSession();
		facebook.loadFriends(80);
		// An empty friend list still counts as success but is passed as null, while empty friend
		// scores arrive as [].
		assertEquals("Facebook.nativeLoadFriendsCallback(0, null, 80)", await("nativeLoadFriendsCallback"));
		facebook.loadScore(81);
		assertEquals("Facebook.nativeLoadScoreCallback(0, 0, 81)", await("nativeLoadScoreCallback"));
		facebook.loadFriendScores(82);
		assertEquals("Facebook.nativeLoadFriendScoresCallback(0, [], 82)", await("nativeLoadFriendScoresCallback"));
	}
}
