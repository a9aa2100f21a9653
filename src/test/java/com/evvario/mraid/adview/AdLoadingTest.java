/*
 * Tests ad loading: the query a new AdView sends to the StandIns ad server, a zone with no ad, the
 * version and user-agent cache, the AdServerRequest setters' checks and the JSONUtility object on
 * the page. Before each test, the received queries are cleared and the cache is emptied so that
 * detection runs again.
 */
package com.evvario.mraid.adview;

import static com.evvario.StandInsForTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evvario.StandInsForTests;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {

	private StandIns standIns;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		standIns = StandInsForTests.get();
		standIns.ads.received.clear();
		// Nulling both values makes the first view of each test detect them afresh.
		AutoDetectParameters.getInstance().setVersion(null);
		AutoDetectParameters.getInstance().setUa(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private AdServerRequest request() {
		return new AdServerRequest(activity) {
			public String getAdserverURL() {
				return standIns.url("/ads");
			}
		};
	}

	@Test
	public void viewShowsTheZonesCreativeAndSendsDetectedValues() throws Exception {
		// setSecret returns the request, so it can be chained inside the constructor call.
		AdView view = new AdView(activity, "1001", "banner", request().setSecret("s3"));

		// loadAd runs on its own thread, and the markup reaches the WebView only once the main
		// looper runs the posted load.
		idleUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("zone 1001"));
		// This is the first query received: zone and ad type come from the constructor, and
		// version and user agent from detection.
		Map<String, String> query = standIns.ads.received.get(0);
		assertEquals("1001", query.get("zone"));
		assertEquals("banner", query.get("adtype"));
		assertEquals("s3", query.get("secret"));
		assertEquals("3.0.15", query.get("sdkversion"));
		// The user agent sent is the WebView's own settings value.
		assertEquals(view.getSettings().getUserAgentString(), query.get("useragent"));
	}

	@Test
	public void zoneWithNoAdLeavesTheViewEmpty() throws Exception {
		AdView view = new AdView(activity, "9999", "banner", request());

		// The test waits for the no-ad warning, then idles once more so that any posted load would
		// have run before the check.
		idleUntil(() -> ShadowLog.getLogsForTag("MRAID").stream().anyMatch(log -> log.msg.startsWith("No ad for zone 9999")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
	}

	@Test
	public void laterViewTakesTheCachedVersionAndUserAgent() {
		new AdView(activity, "1001", "banner", request());
		// The first view fills the cache while it is being built, without waiting for the request
		// thread.
		assertEquals("3.0.15", AutoDetectParameters.getInstance().getVersion());
		AutoDetectParameters.getInstance().setVersion("cached version");
		AutoDetectParameters.getInstance().setUa("cached agent");

		AdServerRequest second = request();
		new AdView(activity, "1001", "banner", second);
		// The second request takes the overwritten values, so cached values are used rather than
		// detected again.
		assertEquals("cached version", second.getSDKVersion());
		assertEquals("cached agent", second.getUseragent());
	}

	@Test
	public void requestRejectsValuesOutsideTheirRules() {
		AdServerRequest request = request();
		// Each setter returns the request, and invalid values are ignored so the last valid one
		// stays: 90.1 and "north" are refused after 45.5.
		request.setLatitude("45.5").setLatitude("90.1").setLatitude("north");
		// -180 is accepted, so that bound is inclusive; 180.5 and "east" are refused.
		request.setLongitude("-180").setLongitude("180.5").setLongitude("east");
		request.setRad("10").setRad("-181").setRad("wide");
		assertEquals("45.5", request.getLatitude());
		assertEquals("-180", request.getLongitude());
		assertEquals("10", request.getRad());

		// Zero and negative sizes are refused, and the earlier positive values stay.
		request.setMinwidth(20).setMinwidth(0).setMaxwidth(300).setMaxwidth(-1);
		request.setMinheight(30).setMinheight(-5).setMaxheight(250).setMaxheight(0);
		assertEquals(Integer.valueOf(20), request.getMinwidth());
		assertEquals(Integer.valueOf(300), request.getMaxwidth());
		assertEquals(Integer.valueOf(30), request.getMinheight());
		assertEquals(Integer.valueOf(250), request.getMaxheight());
		// Null does not clear a minimum; it sets it to 1.
		request.setMinwidth(null).setMinheight(null);
		assertEquals(Integer.valueOf(1), request.getMinwidth());
		assertEquals(Integer.valueOf(1), request.getMinheight());
	}

	@Test
	public void openUDIDRoundTrips() {
		AdServerRequest request = request();
		request.setOpenUDID("device-42");
		assertEquals("device-42", request.getOpenUDID());
	}

	@Test
	public void jsonUtilityObjectIsOnThePage() {
		AdView view = new AdView(activity);
		JSONUtilityInterface utility = new JSONUtilityInterface() {
		};
		view.setJSONUtilityInterface(utility);
		// The object registered under JSONUtility is the very one passed in.
		assertSame(utility, shadowOf(view).getJavascriptInterface("JSONUtility"));
	}
}
