/*
 * Gives the ad's page its mraid object and watches the display's orientation for one AdViewCore.
 * Page calls arrive on the WebView's script thread, so expand and close only post work to the
 * view's handler, where the view's own expand and close run. The orientation receiver is
 * registered once on the application Context and remembers the last orientation it saw. When that
 * orientation changes while the view has a request, the receiver writes the new orientation into
 * the request and loads a new ad.
 */
package com.evvario.mraid.adview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

/**
 * The ad page's mraid object, and the listener that follows the display's orientation. Calls from
 * the page run on the view's handler.
 */
public class DisplayController {

	private final AdViewCore adView;
	private BroadcastReceiver orientationReceiver;
	private int orientation;

	DisplayController(AdViewCore adView) {
		this.adView = adView;
	}

	@JavascriptInterface
	public void expand() {
		// Posted rather than run here, because expand moves the view between parents on the
		// handler's thread.
		adView.handler.post(new Runnable() {
			public void run() {
				adView.expand();
			}
		});
	}

	@JavascriptInterface
	public void close() {
		adView.handler.post(new Runnable() {
			public void run() {
				adView.close();
			}
		});
	}

	/**
	 * On each configuration change that turns the display, the request's orientation is set to
	 * the new one and a new ad is requested for it.
	 */
	public void startOrientationListener() {
		// Already listening, so a second attach does not register a second receiver.
		if (orientationReceiver != null) {
			return;
		}
		final Context context = adView.getContext().getApplicationContext();
		// The starting orientation is recorded, so a first broadcast with no real turn requests
		// nothing.
		orientation = context.getResources().getConfiguration().orientation;
		orientationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// The broadcast comes for any configuration change, so the orientation is compared
				// first: portrait to landscape loads one ad, and a later broadcast still in
				// landscape does nothing.
				int current = context.getResources().getConfiguration().orientation;
				if (current != orientation) {
					orientation = current;
					if (adView.adserverRequest != null) {
						adView.adserverRequest.setOrientation(AdServerRequest.orientationName(current));
						adView.loadAd();
					}
				}
			}
		};
		context.registerReceiver(orientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
	}

	public void stopOrientationListener() {
		if (orientationReceiver != null) {
			// The receiver is unregistered from the application Context it was registered on, and
			// clearing it lets startOrientationListener register again.
			adView.getContext().getApplicationContext().unregisterReceiver(orientationReceiver);
			orientationReceiver = null;
		}
	}
}
