/*
 * Starts analytics, then builds an interstitial AdView for one zone inside a fresh FrameLayout and
 * shows it, with a listener that logs expand and close under the Example tag. The request reads
 * the ad server's address from the "example.adserver.url" system property each time it is asked,
 * so the host sets that property before the Activity is created.
 */
package com.evvario.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.evvario.android.evvarioAPI.Evvario;
import com.evvario.mraid.adview.AdExpandListener;
import com.evvario.mraid.adview.AdServerRequest;
import com.evvario.mraid.adview.AdView;

/**
 * A caller app's Activity: it starts analytics, loads an ad for its zone and shows it as an
 * interstitial whose close button appears after two seconds.
 */
public class ExampleActivity extends Activity {

	static final String APP_KEY = "example-key";
	static final String APP_SECRET = "example-secret";
	static final String ZONE = "1001";

	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first call's key and secret take effect, so a later start in the same process
		// keeps the earlier ones.
		Evvario.getInstance(this, APP_KEY, APP_SECRET);
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);

		AdServerRequest request = new AdServerRequest(this) {
			public String getAdserverURL() {
				return System.getProperty("example.adserver.url");
			}
		};
		adView = new AdView(this, ZONE, "interstitial", request);
		adView.setAdExpandListener(new AdExpandListener() {
			public void onExpand() {
				Log.i("Example", "onExpand");
			}

			public void onClose() {
				Log.i("Example", "onClose");
			}
		});
		// The view must already sit in a parent before showInterstitial, because the interstitial
		// wrapper takes the view's place in that same parent.
		layout.addView(adView);
		// Two seconds, so the close button stays hidden until TimedShowCloseButton posts it
		// visible.
		adView.setShowCloseButtonTime(2);
		adView.showInterstitial();
	}
}
