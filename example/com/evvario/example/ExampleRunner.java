/*
 * Drives ExampleActivity under Robolectric. It waits for the ad markup, checks the close button
 * before and after its delay, clicks it, then waits for analytics to hold a session token and
 * prints the listener's log lines. Each wait goes through idleUntil, which runs the main looper so
 * that work posted from background threads takes effect.
 */
package com.evvario.example;

import static com.evvario.StandInsForTests.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvario.android.evvarioAPI.Evvario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part: Robolectric plays the phone. It starts ExampleActivity, runs the main looper
 * until the ad has loaded and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		// setup() takes the Activity through create, start and resume, so onCreate has already
		// started the ad request.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		idleUntil(() -> shadowOf(activity.adView).getLastLoadDataWithBaseURL() != null);
		System.out.println("ad markup: " + shadowOf(activity.adView).getLastLoadDataWithBaseURL().data);

		// The interstitial wrapper is the ad view's parent and holds the close button as its
		// second child.
		Button close = (Button) ((ViewGroup) activity.adView.getParent()).getChildAt(1);
		System.out.println("close button before its delay: " + (close.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		// This waits out the two-second delay set in ExampleActivity, and idleUntil fails after
		// ten seconds.
		idleUntil(() -> close.getVisibility() == View.VISIBLE);
		System.out.println("close button after its delay: visible");
		close.performClick();

		// auth is checked before token because auth may be null, as it is after a refused push.
		idleUntil(() -> Evvario.getInstance().getEvvarioSession().auth != null
				&& Evvario.getInstance().getEvvarioSession().auth.token != null);
		System.out.println("analytics session token: " + Evvario.getInstance().getEvvarioSession().auth.token);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Example")) {
			System.out.println("listener: " + item.msg);
		}
	}
}
