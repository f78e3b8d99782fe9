/*
 * Runs a local HTTP server on a free loopback port and calls it through Http. A 200 or 204 answer
 * returns its code and body, and an empty request body sends a GET while any other body sends a
 * POST. A 302 answer leads to a sign-in, and the redirect target is then called with a ticket
 * added. A failed sign-in or a stopped server gives the shared NULL answer. Each handler records
 * its request path in calls, in the order the requests arrive.
 */
package com.lanvebex.derived_object.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpTest {

	static final Logger log = LoggerFactory.getLogger(HttpTest.class);

	HttpServer server;
	String base;
	final List<String> calls = new ArrayList<>();

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/none", ex -> answer(ex, 204, ""));
		// The reply echoes the method and the body, so the test can tell GET from POST.
		server.createContext("/ok", ex -> answer(ex, 200, ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/login", ex -> {
			ex.getResponseHeaders().add("Location", base + "/service?x=1");
			answer(ex, 302, "");
		});
		// The reply says "ticket true" only when the query holds a ticket parameter whose value
		// starts with "ST-".
		server.createContext("/service", ex -> answer(ex, 200, "ticket " + ex.getRequestURI().getQuery().contains("ticket=ST-")));
		server.start();
	}

	void answer(HttpExchange ex, int code, String body) throws IOException {
		calls.add(ex.getRequestURI().getPath());
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer that no response body follows, and an empty body is
		// always sent that way.
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void anAnswer200ReturnsItsBody() {
		Http.Answer get = Http.callUrlAndAuthenticateIfNeeded(log, base + "/ok", "");
		assertEquals(200, get.code);
		// An empty body gives a GET, so only the method and a space come back.
		assertEquals("GET ", get.body);
		assertEquals("POST {\"a\":1}", Http.callUrlAndAuthenticateIfNeeded(log, base + "/ok", "{\"a\":1}").body);
		Http.Answer none = Http.callUrlAndAuthenticateIfNeeded(log, base + "/none", "");
		assertEquals(204, none.code);
		assertEquals("", none.body);
	}

	@Test
	void anAnswer302SignsInAndCallsOnceMoreWithTheTicket() throws Exception {
		// The redirect from /login leads, after sign-in, to /service, which sees the ticket in its
		// query.
		try (CloseableHttpResponse resp = Http.callUrlAndAuthenticateIfNeeded_internal(log, base + "/login", "", "svc_account", "secret")) {
			assertEquals(200, resp.getStatusLine().getStatusCode());
			assertEquals("ticket true", Http.streamToStr(resp.getEntity().getContent()));
		}
		// Only these two paths reached the handlers, in this order.
		assertEquals(List.of("/login", "/service"), calls);
		// The load-balancing variant follows the same sign-in path to a 200.
		try (CloseableHttpResponse resp = Http.callUrlAndAuthenticateIfNeededWithLoadBalancing(log, base + "/login", "", "svc_account", "secret")) {
			assertEquals(200, resp.getStatusLine().getStatusCode());
		}
	}

	@Test
	void aFailedSignInOrCallGivesTheNullAnswer() throws Exception {
		// An empty password makes the sign-in fail, and the internal call returns null.
		assertNull(Http.callUrlAndAuthenticateIfNeeded_internal(log, base + "/login", "", "svc_account", ""));
		// no default password on this machine
		assertSame(Http.Answer.NULL, Http.callUrlAndAuthenticateIfNeeded(log, base + "/login", ""));
		server.stop(0);
		// Once the server has stopped, the failed connection also gives NULL and not an exception.
		assertSame(Http.Answer.NULL, Http.callUrlAndAuthenticateIfNeeded(log, base + "/ok", ""));
		// Each failed attempt reached only /login, so no call was made to the redirect target.
		assertTrue(calls.stream().allMatch("/login"::equals));
	}
}
