/*
 * Checks HttpConnection the way native code drives it: build the request, then read the status,
 * headers and body. Each test gets its own local com.sun.net.httpserver server on a free port. The
 * handler turns the path into the status code and an optional delay query into a sleep. It echoes
 * the method, the request body and the X-Token header back, so each assertion can compare what was
 * sent with what came back.
 */
package com.eltanix.bf_http;

import com.eltanix.testing.AppTestCase;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** HttpConnection as native drives it, against a local server on 127.0.0.1. */
public class HttpConnectionTest extends AppTestCase {
	private HttpServer server;
	private String base;

	/** Answers "/CODE?delay=MS" with that code after that delay, echoing method, X-Token and body. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			// Reads the whole request body before replying, so POST bodies can be echoed.
			for (int b; (b = in.read()) != -1; ) {
				body.write(b);
			}
			String query = exchange.getRequestURI().getQuery();
			if (query != null) {
				try {
					// Expects the query to be exactly "delay=MS" and sleeps that many
					// milliseconds.
					Thread.sleep(Long.parseLong(query.substring("delay=".length())));
				} catch (InterruptedException e) {
					// If interrupted, returns without sending any reply.
					return;
				}
			}
			byte[] reply = (exchange.getRequestMethod() + " " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Echo", exchange.getRequestHeaders().getFirst("X-Token"));
			// The path "/404" becomes status 404, and the length passed is the reply's exact byte
			// count.
			exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Built from the port actually bound, since the server asked for port 0.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Stops without waiting for exchanges still running.
		server.stop(0);
	}

	private HttpConnection send(String method, String path, String body) throws Exception {
		HttpConnection connection = new HttpConnection(method, base + path);
		connection.addHeader("X-Token", "t-" + method);
		// One second, which the delayed requests below test on either side.
		connection.setTimeoutSec(1);
		if (body != null) {
			connection.setBody(body.getBytes(StandardCharsets.UTF_8));
		}
		// Only builds the request; the tests read getResponseCode first, and a timeout surfaces
		// from that call.
		return connection;
	}

	@Test
	public void getAndPostSendRequestAndReadResponse() throws Exception {
		HttpConnection get = send("GET", "/200", null);
		assertEquals(200, get.getResponseCode());
		// HttpServer normalizes header names, so the X-Echo header comes back as "X-echo", and
		// lookups use that form.
		assertTrue(Arrays.asList(get.getResponseHeaderNames()).contains("X-echo"));
		assertArrayEquals(new String[] {"t-GET"}, get.getResponseHeaderValues("X-echo"));
		// A GET sends no body, so the echo is the method followed by a space.
		assertEquals("GET ", new String(get.getResponseData(), StandardCharsets.UTF_8));
		get.disconnect();

		HttpConnection post = send("POST", "/200", "score=42");
		assertEquals(200, post.getResponseCode());
		assertArrayEquals(new String[] {"t-POST"}, post.getResponseHeaderValues("X-echo"));
		assertEquals("POST score=42", new String(post.getResponseData(), StandardCharsets.UTF_8));
	}

	/** Error statuses give the error body; other statuses give their own body. */
	@Test
	public void bodyOfErrorAndOtherStatuses() throws Exception {
		HttpConnection missing = send("GET", "/404", null);
		assertEquals(404, missing.getResponseCode());
		// The 404 response still yields the server's body through getResponseData.
		assertEquals("GET ", new String(missing.getResponseData(), StandardCharsets.UTF_8));

		HttpConnection created = send("POST", "/201", "{\"a\":1}");
		assertEquals(201, created.getResponseCode());
		assertEquals("POST {\"a\":1}", new String(created.getResponseData(), StandardCharsets.UTF_8));
	}

	/** The timeout is in seconds: a 300 ms answer comes within 1 s, a 1500 ms one does not. */
	@Test
	public void timeoutInSeconds() throws Exception {
		assertEquals(200, send("GET", "/200?delay=300", null).getResponseCode());
		try {
			// A 1500 ms delay exceeds the 1 second timeout, so reading the code must throw
			// SocketTimeoutException.
			send("GET", "/200?delay=1500", null).getResponseCode();
			fail("no timeout");
		} catch (SocketTimeoutException expected) {
		}
	}
}
