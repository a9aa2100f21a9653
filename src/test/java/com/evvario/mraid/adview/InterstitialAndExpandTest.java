/*
 * Tests an AdView inside a FrameLayout: the interstitial wrapper, close-button timing, the
 * status-bar setting and auto close, the page's expand into AdActivity and close back, touch
 * handling by pixel, and the orientation listener. setUp builds a fresh Activity with the view as
 * the container's only child. The listener's calls are recorded in order, so each test reads calls
 * as a history.
 */
package com.evvario.mraid.adview;

import static com.evvario.StandInsForTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evvario.StandInsForTests;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAndExpandTest {

	private StandIns standIns;
	private Activity activity;
	private FrameLayout container;
	private AdView view;
	/**
	 * Listener calls in order, recorded as "expand" and "close".
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		standIns = StandInsForTests.get();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new FrameLayout(activity);
		activity.setContentView(container);
		view = new AdView(activity, "1001", "interstitial", new AdServerRequest(activity) {
			public String getAdserverURL() {
				return standIns.url("/ads");
			}
		});
		container.addView(view);
		view.setAdExpandListener(new AdExpandListener() {
			public void onExpand() {
				calls.add("expand");
			}

			public void onClose() {
				calls.add("close");
			}
		});
	}

	@After
	public void stopAnalytics() throws Exception {
		// Only one test starts analytics, and dropping it here keeps later tests from pushing
		// sessions.
		StandInsForTests.stopAnalytics();
	}

	private Button closeButton() {
		ViewGroup wrapper = (ViewGroup) view.getParent();
		// The wrapper holds the view first and the close button second.
		return (Button) wrapper.getChildAt(1);
	}

	@Test
	public void interstitialWrapsTheViewAndItsCloseButtonClosesIt() throws Exception {
		// Analytics is started only in this test, so this is the test where the closed
		// interstitial's zone reaches the sessions server.
		StandInsForTests.startAnalytics(activity);
		standIns.sessions.received.clear();
		// A delay of zero shows the close button at once, without idling.
		view.setShowCloseButtonTime(0);
		view.showInterstitial();

		ViewGroup wrapper = (ViewGroup) view.getParent();
		// The wrapper is a RelativeLayout that takes the view's place in the container.
		assertTrue(wrapper instanceof RelativeLayout);
		assertSame(container, wrapper.getParent());
		assertEquals("Close", closeButton().getText().toString());
		assertEquals(View.VISIBLE, closeButton().getVisibility());
		// Showing the interstitial counts as an expand for the listener.
		assertEquals("[expand]", calls.toString());

		closeButton().performClick();
		assertEquals("[expand, close]", calls.toString());
		// Closing empties the wrapper and hides it, and the listener hears close.
		assertEquals(0, wrapper.getChildCount());
		assertEquals(View.INVISIBLE, wrapper.getVisibility());
		// The session push runs on its own thread, so the test waits for the server to receive it.
		idleUntil(() -> !standIns.sessions.received.isEmpty());
		assertTrue(standIns.sessions.received.get(0)[2].contains("\"zoneId\":\"1001\""));
	}

	@Test
	public void closeButtonStaysHiddenShowsAtOnceOrAfterItsDelay() throws Exception {
		// With no delay set the button is hidden, and each click closes the interstitial before
		// the next show.
		view.showInterstitial();
		assertEquals(View.INVISIBLE, closeButton().getVisibility());
		closeButton().performClick();
		// A negative delay also keeps the button hidden.
		view.setShowCloseButtonTime(-1);
		view.showInterstitial();
		assertEquals(View.INVISIBLE, closeButton().getVisibility());
		closeButton().performClick();
		view.setShowCloseButtonTime(0);
		view.showInterstitial();
		assertEquals(View.VISIBLE, closeButton().getVisibility());
		closeButton().performClick();

		// With one second, the button is hidden at first and visible once the timer has posted.
		view.setShowCloseButtonTime(1);
		view.showInterstitial();
		Button delayed = closeButton();
		assertEquals(View.INVISIBLE, delayed.getVisibility());
		idleUntil(() -> delayed.getVisibility() == View.VISIBLE);
	}

	@Test
	public void statusBarIsHiddenOnlyWhenTheSettingSaysSo() {
		view.showInterstitial();
		// With no setting, the fullscreen flag stays off.
		assertEquals(0, container.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		closeButton().performClick();

		view.setIsShowPhoneStatusBar(false);
		view.showInterstitial();
		// With the status bar turned off, the fullscreen flag is set on the container.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, container.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Test
	public void secondInterstitialWhileOpenTakesThePlaceOfTheFirst() {
		Button button = new Button(activity);
		// The caller's own button is used in place of the built one.
		view.setCloseButton(button);
		view.showInterstitial();
		view.showInterstitial();

		// Showing twice still leaves one wrapper in the container, holding both the view and the
		// caller's button.
		assertEquals(1, container.getChildCount());
		assertSame(container, ((View) view.getParent()).getParent());
		assertSame(view.getParent(), button.getParent());
	}

	@Test
	public void autoCloseClosesTheInterstitial() throws Exception {
		// After one second the interstitial closes itself, and the listener reports it.
		view.setAutoCloseInterstitialTime(1);
		view.showInterstitial();
		ViewGroup wrapper = (ViewGroup) view.getParent();

		idleUntil(() -> calls.contains("close"));
		assertEquals(0, wrapper.getChildCount());
		assertEquals(View.INVISIBLE, wrapper.getVisibility());
	}

	@Test
	public void pageExpandsIntoAdActivityAndClosesBack() {
		// The page's mraid object is taken from the WebView's registered interfaces, just as the
		// page reaches it.
		DisplayController mraid = (DisplayController) shadowOf(view).getJavascriptInterface("mraid");
		mraid.expand();
		// expand only posts to the handler, so the main looper must run before the view moves.
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(AdViewCore.getExpandedFrame(), view.getParent());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		// The view had no id, so expand generated one.
		assertNotEquals(View.NO_ID, view.getId());
		assertEquals(view.getId(), started.getIntExtra("AdViewID", 0));
		// Creating AdActivity from that intent puts the expanded view into its layout, where it is
		// found by that id.
		AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, started).create().get();
		assertSame(adActivity.findViewById(view.getId()), view);
		assertEquals("[expand]", calls.toString());

		mraid.close();
		shadowOf(Looper.getMainLooper()).idle();
		// close puts the view back into the container, finishes AdActivity and tells the listener.
		assertSame(container, view.getParent());
		assertTrue(adActivity.isFinishing());
		assertEquals("[expand, close]", calls.toString());
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void pageCloseHidesOnlyAnInterstitial() {
		DisplayController mraid = (DisplayController) shadowOf(view).getJavascriptInterface("mraid");
		// For a view that is not an interstitial, close only calls the listener and leaves the
		// view visible.
		mraid.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.getVisibility());

		// Marking the view as an interstitial makes close hide it.
		view.isInterstitial = true;
		mraid.close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	/** A WebView that handles the touches it is given, as the device's does. */
	@Implements(WebView.class)
	public static class ShadowTouchHandlingWebView extends ShadowWebView {
		@Implementation(methodName = "onTouchEvent")
		protected boolean handleTouchEvent(MotionEvent event) {
			// Every touch is reported as handled, so a false result comes from the view's own
			// pixel check.
			return true;
		}
	}

	private boolean touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single down event at x, y, stamped with the current time.
		return view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	@Config(shadows = ShadowTouchHandlingWebView.class)
	public void transparentPixelsLetTouchesThroughAndDrawnOnesAreHandled() {
		// The shadow WebView keeps no frame, so the view's size is set where layout would set it.
		ReflectionHelpers.setField(view, "mRight", 100);
		ReflectionHelpers.setField(view, "mBottom", 50);
		// With a transparent background, only drawn pixels take touches.
		view.setBackgroundColor(Color.TRANSPARENT);
		// Drawing onto a 100 by 50 bitmap fills view.image, which the touch check reads.
		view.onDraw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		view.image.setPixel(10, 10, Color.RED);

		// The red pixel takes the touch.
		assertTrue(touch(10, 10));
		// A pixel that is still transparent lets the touch through, so the result is false.
		assertFalse(touch(20, 20));
		// x 150 lies outside the 100-wide image, and the touch is handled.
		assertTrue(touch(150, 10));
		view.setBackgroundColor(Color.WHITE);
		// With an opaque background, every touch is handled.
		assertTrue(touch(20, 20));
	}

	@Test
	public void orientationChangeRequestsAnAdForTheNewOrientationWhileAttached() throws Exception {
		// The configuration turns to landscape, and the broadcast reaches the receiver registered
		// when the view was attached.
		RuntimeEnvironment.setQualifiers("+land");
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		// The test waits for a new ad request that carries the landscape orientation.
		idleUntil(() -> standIns.ads.received.stream().anyMatch(query -> "landscape".equals(query.get("orientation"))));

		// Once the view is detached, a turn to portrait leaves the request at landscape.
		container.removeView(view);
		RuntimeEnvironment.setQualifiers("+port");
		activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("landscape", view.adserverRequest.getOrientation());
	}
}
