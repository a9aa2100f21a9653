/*
 * Tests the session push against the StandIns sessions server. The first push signs with the
 * consumer key and receives a token, later pushes send only that token, and a refused token is
 * dropped and replaced by a new signed push. The tests also check what server errors, a wrong
 * secret and a missing network leave behind. Each entry in received is read as status, auth string
 * and body. Every test starts analytics afresh and drops it afterwards.
 */
package com.evvario.android.evvarioAPI;

import static com.evvario.StandInsForTests.KEY;
import static com.evvario.StandInsForTests.SECRET;
import static com.evvario.StandInsForTests.SECRETS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evvario.StandInsForTests;
import com.evvario.android.evvarioAPI.json.EvvarioEvent;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SessionsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private Evvario evvario;
	private EvvarioCommunicator communicator;
	private List<String[]> received;

	@Before
	public void startAnalytics() throws Exception {
		evvario = StandInsForTests.startAnalytics(RuntimeEnvironment.getApplication());
		// Pushes are called directly on this communicator, so most tests run without background
		// threads.
		communicator = EvvarioCommunicator.getInstance(KEY, SECRET, evvario);
		SessionsServer sessions = StandInsForTests.get().sessions;
		received = sessions.received;
		// Cleared because the server is shared by every test in the JVM.
		received.clear();
	}

	@After
	public void stopAnalytics() throws Exception {
		StandInsForTests.stopAnalytics();
	}

	@Test
	public void registeredAdViewIsPushedInASignedSessionAndTheTokenIsKept() throws Exception {
		evvario.registerAdView("1001", "CampaignID");

		// The push runs on registerAdView's own thread, so the test waits for the token to appear.
		StandInsForTests.idleUntil(() -> evvario.getEvvarioSession().auth.token != null);
		assertEquals(1, received.size());
		// 201 answers the signed first push, whose auth string starts with the consumer key
		// followed by a nonce.
		assertEquals("201", received.get(0)[0]);
		assertTrue(received.get(0)[1].startsWith("auth_consumer_key=" + KEY + "&auth_nonce="));
		assertTrue(received.get(0)[2].contains("\"zoneId\":\"1001\""));
		assertTrue(received.get(0)[2].contains("\"campaignId\":\"CampaignID\""));
		// After a successful push, pipe.v1.i is set and the session's events are emptied.
		assertNotNull(evvario.getEvvarioSession().pipe.v1.i);
		assertTrue(evvario.getEvvarioSession().e.isEmpty());
	}

	@Test
	public void laterPushVerifiesTheKeptTokenWithoutSigning() {
		assertTrue(communicator.pushSessionData());
		String token = evvario.getEvvarioSession().auth.token;

		assertTrue(communicator.pushSessionData());
		assertEquals(2, received.size());
		// The second push sends only the kept token, gets 200, and the token stays the same.
		assertEquals("auth_token=" + token, received.get(1)[1]);
		assertEquals("200", received.get(1)[0]);
		assertEquals(token, evvario.getEvvarioSession().auth.token);
	}

	@Test
	public void refusedTokenIsDroppedAndThePushSignsAnew() {
		assertTrue(communicator.pushSessionData());
		// The token is replaced with one the server never issued.
		evvario.getEvvarioSession().auth.token = "not-issued";

		assertTrue(communicator.pushSessionData());
		// Two pushes make three requests: the signed first push, the refused token (401) and a new
		// signed push inside the second call, which still returns true.
		assertEquals(3, received.size());
		assertEquals("401", received.get(1)[0]);
		assertEquals("201", received.get(2)[0]);
		assertTrue(received.get(2)[1].startsWith("auth_consumer_key="));
		assertNotEquals("not-issued", evvario.getEvvarioSession().auth.token);
	}

	@Test
	public void serverErrorOnTheTokenCheckKeepsTheEvents() throws Exception {
		assertTrue(communicator.pushSessionData());
		ArrayList<EvvarioEvent> events = new ArrayList<EvvarioEvent>();
		events.add(new EvvarioEvent("adView", 1L, "1001", "CampaignID"));
		evvario.getEvvarioSession().e.put("adView", events);
		HttpServer server = StandInsForTests.get().server;
		// Every sessions request gets 500 until the finally restores the real handler, which later
		// tests need.
		server.removeContext("/sessions");
		server.createContext("/sessions", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		try {
			assertFalse(communicator.pushSessionData());
		} finally {
			server.removeContext("/sessions");
			server.createContext("/sessions", StandInsForTests.get().sessions);
		}
		// The same list is still stored, so the events survive the failed push.
		assertEquals(events, evvario.getEvvarioSession().e.get("adView"));
	}

	@Test
	public void wrongSecretFailsAndClearsAuth() {
		// SECRETS is the map the server was built with, so the signature no longer matches; the
		// finally restores it even if the assert fails.
		SECRETS.put(KEY, "another-secret");
		try {
			assertFalse(communicator.pushSessionData());
		} finally {
			SECRETS.put(KEY, SECRET);
		}
		assertEquals("401", received.get(0)[0]);
		// After a refused signed push, auth is null.
		assertNull(evvario.getEvvarioSession().auth);
	}

	@Test
	public void noActiveNetworkMakesNoRequest() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the push returns false and nothing reaches the server.
		shadowOf(cm).setActiveNetworkInfo(null);

		assertFalse(communicator.pushSessionData());
		assertTrue(received.isEmpty());
	}

	@Test
	public void signatureKeepsLeadingZeros() throws Exception {
		// hmacSHA1 is private, so it is taken by reflection and called with a key and an input.
		Method hmac = EvvarioCommunicator.class.getDeclaredMethod("hmacSHA1", String.class, String.class);
		hmac.setAccessible(true);
		assertEquals(HMAC_WITH_LEADING_ZERO, hmac.invoke(communicator, "k", HMAC_INPUT));
	}

	private static final String HMAC_INPUT = "auth_consumer_key%3Dk%26n%3D35";
	/**
	 * The expected digest starts with a zero byte, so hex formatting that dropped leading zeros
	 * would give fewer than 40 characters and fail the assert.
	 */
	private static final String HMAC_WITH_LEADING_ZERO = "0058bccd0f43fa78e4e1fd1046760d6caee41bc2";
}
