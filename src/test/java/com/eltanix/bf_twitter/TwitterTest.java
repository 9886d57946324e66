/*
 * Runs the tweet flow end to end: Twitter asks GameActivity to start TweetActivity, the test
 * builds that activity from the requested intent, reads the PIN from the page its WebView was sent
 * to, feeds it to the JavaScript bridge and taps Tweet, then returns the activity's result to
 * GameActivity. Native outcomes are read from NativeCalls as nativeTweet(code, id) entries.
 * Tokens, secrets and PINs sit in static maps shared by both tests and the server thread, so the
 * handler touches them under one lock. open must run before pinShown, enterPin, tap or finished,
 * since it sets started, which finished hands back.
 */
package com.eltanix.bf_twitter;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tweet as the native engine drives it: new Twitter(key, secret).tweet(...) with GameActivity
 * as the main activity. A JDK HttpServer on 127.0.0.1 plays the service: it checks each request's
 * consumer key and HMAC-SHA1 signature against the secrets it gave out, hands out a request token, an
 * authorize page showing a PIN for it, an access token for that PIN (401 for another), and echoes a
 * posted status. twitter4j reads its settings once per class loader, so they are set before its first use.
 */
public class TwitterTest extends AppTestCase {
	/**
	 * Consumer credentials the game passes to Twitter; the server accepts only this key and
	 * verifies signatures with this secret.
	 */
	private static final String KEY = "game-key";
	private static final String SECRET = "game-secret";
	/**
	 * Request token to its secret, filled at request_token and looked up at access_token.
	 */
	private static final Map<String, String> requestSecrets = new HashMap<String, String>();
	/**
	 * Request token to the seven-digit PIN its authorize page shows.
	 */
	private static final Map<String, String> pins = new HashMap<String, String>();
	/**
	 * Access token to its secret; only these tokens may post a status.
	 */
	private static final Map<String, String> accessSecrets = new HashMap<String, String>();
	/**
	 * Path of every request received, in order; copy-on-write because the server thread adds while
	 * the test reads.
	 */
	private static final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Status text of each successful post, kept across both tests, so checks look only at its end.
	 */
	private static final List<String> posted = new CopyOnWriteArrayList<String>();
	private static final Random random = new Random();
	/**
	 * Created once and never stopped here, so its port and the properties pointing at it stay
	 * valid for every test in the run.
	 */
	private static HttpServer service;
	private static String base;

	private GameActivity game;
	private Intent started;

	@BeforeClass
	public static void startService() throws Exception {
		// The null check keeps a repeated class setup from starting a second server whose URLs
		// twitter4j would not pick up.
		if (service == null) {
			// Port 0 lets the system choose a free port, read back into base.
			service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			service.createContext("/", TwitterTest::answer);
			service.start();
			base = "http://127.0.0.1:" + service.getAddress().getPort();
			// Every endpoint twitter4j calls is pointed at the local server.
			System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		}
	}

	@Test
	public void tweetsAfterSigningInThenReusesTheSession() throws Exception {
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		Twitter twitter = new Twitter(KEY, SECRET);
		// The first tweet has no session yet, so the sheet must go through sign-in before posting.
		twitter.tweet("Jumped 120 m", 11);
		TweetActivity sheet = open();
		enterPin(sheet, pinShown(sheet));
		tap(sheet);
		// Code 0 with request id 11 is the success report.
		assertEquals(Arrays.asList("Twitter.nativeTweet(0, 11)"), NativeCalls.named("Twitter.nativeTweet("));
		// A result under another request code does not report again.
		game.onActivityResult(7, 0, null);
		assertEquals(1, NativeCalls.named("Twitter.nativeTweet(").size());

		// Clearing calls shows that the second tweet makes a single request, the post, with no new
		// sign-in.
		calls.clear();
		// Text and link are joined directly, so the posted status is the text followed by the
		// link.
		twitter.tweet("Beat me at ", "http://example.com/j", null, 12);
		tap(open());
		assertEquals(Arrays.asList("Jumped 120 m", "Beat me at http://example.com/j"), posted.subList(posted.size() - 2, posted.size()));
		assertEquals(Arrays.asList("/1.1/statuses/update.json"), calls);
		assertEquals("Twitter.nativeTweet(0, 12)", NativeCalls.named("Twitter.nativeTweet(").get(1));
	}

	@Test
	public void reportsRefusalsToNative() throws Exception {
		// With no main activity the tweet is refused at once with -1.
		new Twitter(KEY, SECRET).tweet("No game yet", 20);
		assertEquals(Arrays.asList("Twitter.nativeTweet(-1, 20)"), NativeCalls.named("Twitter.nativeTweet("));

		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		Twitter twitter = new Twitter(KEY, SECRET);
		// 130 characters plus a link: the sheet finishes with no PIN entered and reports 3.
		twitter.tweet(repeat('a', 130), "http://example.com/jump", null, 21);
		finished(open());
		assertEquals("Twitter.nativeTweet(3, 21)", NativeCalls.named("Twitter.nativeTweet(").get(1));

		twitter.tweet("Wrong PIN", 22);
		TweetActivity sheet = open();
		String pin = pinShown(sheet);
		// Any seven-digit PIN but the one shown; access_token then answers 401, reported as 4.
		enterPin(sheet, pin.equals("1234567") ? "7654321" : "1234567");
		finished(sheet);
		assertEquals("Twitter.nativeTweet(4, 22)", NativeCalls.named("Twitter.nativeTweet(").get(2));

		int before = posted.size();
		// 141 characters gets through sign-in, but the sheet refuses to post it and only a back
		// press ends it, reporting 1 with nothing posted.
		twitter.tweet(repeat('b', 141), 23);
		TweetActivity longSheet = open();
		enterPin(longSheet, pinShown(longSheet));
		// Waits for sign-in to end and the tweet sheet to become visible before pressing the
		// button.
		await(() -> longSheet.findViewById(R.id.twitter_tweetsheet).getVisibility() == View.VISIBLE);
		longSheet.findViewById(R.id.twitter_button).performClick();
		assertEquals("Tweet cannot exceed 140 characters.", ShadowToast.getTextOfLatestToast());
		longSheet.onBackPressed();
		finished(longSheet);
		assertEquals(before, posted.size());
		assertEquals("Twitter.nativeTweet(1, 23)", NativeCalls.named("Twitter.nativeTweet(").get(3));
		// Exactly four reports, one per tweet call in this test.
		assertEquals(4, NativeCalls.named("Twitter.nativeTweet(").size());
	}

	/** Starts the TweetActivity that the main activity asked for, as the system would. */
	private TweetActivity open() {
		// The start request is posted to the main looper, so it is idled first.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
		// Kept so finished can return the result against the same intent.
		started = asked.intent;
		return Robolectric.buildActivity(TweetActivity.class, started).setup().get();
	}

	/** Loads the authorize page the WebView was sent to and reads the PIN from it, as its script does. */
	private static String pinShown(TweetActivity sheet) throws Exception {
		WebView page = sheet.findViewById(R.id.twitter_webview);
		// The authorize URL carries the request token, so it is set only after the server has
		// answered; this waits for it.
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		// Fetches the page from the server and takes the text inside the code element after the
		// oauth_pin id.
		Matcher pin = Pattern.compile("id=\"oauth_pin\".*?<code>(.*?)</code>").matcher(read(new URL(shadowOf(page).getLastLoadedUrl()).openStream()));
		assertTrue(pin.find());
		return pin.group(1);
	}

	/** Calls the page's bfstweet.checkForPIN on a thread of its own, as the WebView's bridge does. */
	private static void enterPin(TweetActivity sheet, String pin) throws Exception {
		Object bridge = shadowOf((WebView) sheet.findViewById(R.id.twitter_webview)).getJavascriptInterface("bfstweet");
		// The method is looked up on the object's runtime class and made accessible in case that
		// class is not public.
		Method check = bridge.getClass().getMethod("checkForPIN", String.class);
		check.setAccessible(true);
		// A separate looper thread takes the bridge's place, so checkForPIN never runs on the main
		// thread.
		HandlerThread thread = new HandlerThread("JavaBridge");
		thread.start();
		new Handler(thread.getLooper()).post(() -> {
			try {
				check.invoke(bridge, pin);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// quitSafely lets the posted call run before the looper stops; join waits up to ten
		// seconds for that.
		thread.quitSafely();
		thread.join(10000);
	}

	/** Waits for the tweet sheet, taps its Tweet button and hands the result to the main activity. */
	private void tap(TweetActivity sheet) throws Exception {
		TextView text = sheet.findViewById(R.id.twitter_text);
		// The sheet shows once sign-in or session reuse ends, and the text must be filled in
		// before tapping.
		await(() -> sheet.findViewById(R.id.twitter_tweetsheet).getVisibility() == View.VISIBLE && text.length() > 0);
		sheet.findViewById(R.id.twitter_button).performClick();
		finished(sheet);
	}

	/** Hands a finished TweetActivity's result to the main activity, as the system would. */
	private void finished(TweetActivity sheet) throws Exception {
		await(sheet::isFinishing);
		// Returns the sheet's result code and data under the intent the game started, so the game
		// can match its pending request.
		shadowOf(game).receiveResult(started, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 10 s, idling the main looper each round so posted work can
		// make the condition true, and fails with timed out past the deadline.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String repeat(char c, int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		// Records the path, then merges query and form body so the signature check sees both.
		String path = exchange.getRequestURI().getPath();
		calls.add(path);
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		params.putAll(form(read(exchange.getRequestBody())));
		Map<String, String> oauth = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		// Reads each key="value" pair of the OAuth header and percent-decodes the value; a missing
		// header yields no pairs.
		for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header); m.find(); ) {
			oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		String token = oauth.get("oauth_token");
		// The verifier may come in the header or as a form field; the header wins.
		String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
		int status = 200;
		String reply;
		// All token maps are read and written under this one lock because the handler runs off the
		// test thread.
		synchronized (pins) {
			if (path.equals("/oauth/authorize")) {
				// The authorize page needs no signature; an unknown token shows null as the PIN.
				reply = "<html><body><div id=\"oauth_pin\">Enter this PIN: <code>" + pins.get(params.get("oauth_token")) + "</code></div></body></html>";
			} else if (path.equals("/oauth/request_token") && token == null && signed(exchange, params, oauth, "")) {
				token = "req" + random.nextInt(1000000);
				requestSecrets.put(token, "rs" + random.nextInt(1000000));
				// Seven digits with leading zeros: 42 becomes 0000042.
				pins.put(token, String.format("%07d", random.nextInt(10000000)));
				reply = "oauth_token=" + token + "&oauth_token_secret=" + requestSecrets.get(token) + "&oauth_callback_confirmed=true";
			} else if (path.equals("/oauth/access_token") && requestSecrets.containsKey(token) && signed(exchange, params, oauth, requestSecrets.get(token))
					&& pins.get(token).equals(verifier)) {
				String access = "1000-" + random.nextInt(1000000);
				accessSecrets.put(access, "as" + random.nextInt(1000000));
				reply = "oauth_token=" + access + "&oauth_token_secret=" + accessSecrets.get(access) + "&user_id=1000&screen_name=jumper";
			} else if (path.equals("/1.1/statuses/update.json") && accessSecrets.containsKey(token) && signed(exchange, params, oauth, accessSecrets.get(token))) {
				posted.add(params.get("status"));
				// Status ids start at 501 for the first post and grow with posted.
				long id = 500 + posted.size();
				// With tweet_mode=extended the echoed text goes under full_text instead of text.
				String field = "extended".equals(params.get("tweet_mode")) ? "full_text" : "text";
				reply = "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"" + field + "\":" + twitter4j.JSONObject.quote(params.get("status"))
						+ ",\"created_at\":\"" + new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date())
						+ "\",\"user\":{\"id\":1000,\"id_str\":\"1000\",\"name\":\"Jumper\",\"screen_name\":\"jumper\"}}";
			} else {
				// Any unmatched or badly signed request gets 401 with error code 32.
				status = 401;
				reply = "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}";
			}
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** OAuth 1.0a: the consumer key is ours and the HMAC-SHA1 of the request matches the signature sent. */
	private static boolean signed(HttpExchange exchange, Map<String, String> params, Map<String, String> oauth, String tokenSecret) {
		try {
			// Keys and values are percent-encoded before the TreeMap sorts them, as the OAuth 1.0a
			// base string requires.
			TreeMap<String, String> all = new TreeMap<String, String>();
			for (Map.Entry<String, String> e : params.entrySet()) {
				all.put(encode(e.getKey()), encode(e.getValue()));
			}
			for (Map.Entry<String, String> e : oauth.entrySet()) {
				// The signature itself and realm stay out of the base string.
				if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
					all.put(encode(e.getKey()), encode(e.getValue()));
				}
			}
			StringBuilder joined = new StringBuilder();
			for (Map.Entry<String, String> e : all.entrySet()) {
				joined.append(joined.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
			// Base string: method, the encoded URL without query, and the encoded sorted
			// parameters, joined by &.
			String text = exchange.getRequestMethod() + "&" + encode(base + exchange.getRequestURI().getPath()) + "&" + encode(joined.toString());
			Mac mac = Mac.getInstance("HmacSHA1");
			// Key is the encoded consumer secret and token secret joined by &; an empty token
			// secret leaves a trailing &.
			mac.init(new SecretKeySpec((encode(SECRET) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
			return KEY.equals(oauth.get("oauth_consumer_key"))
					&& Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8"))).equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			return false;
		}
	}

	private static String encode(String s) throws Exception {
		// URLEncoder encodes form-style, so space, star and tilde are rewritten: "a b*~" becomes
		// "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static Map<String, String> form(String text) throws java.io.IOException {
		Map<String, String> fields = new HashMap<String, String>();
		// Null or empty input gives an empty map; a pair without = maps its key to an empty value.
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns 0 or -1, then closes the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
