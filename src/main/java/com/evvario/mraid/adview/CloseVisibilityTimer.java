package com.evvario.mraid.adview;

import android.os.Handler;
import android.widget.Button;

/**
 * Closes the interstitial once the delay ends, as a click on its close button does.
 */
public class CloseVisibilityTimer extends Thread {

    private Handler handler;
    private Integer autoCloseInterstitialTime;
	private final Button button;

    public CloseVisibilityTimer(Handler _handler, Integer _autoCloseInterstitialTime, Button _button) {
        handler = _handler;
        autoCloseInterstitialTime = _autoCloseInterstitialTime;
	    button = _button;
    }

	public void run() {
        if (handler != null) {
        	try {
             // The time is in seconds, so 5 sleeps 5000 ms. An interrupt ends the wait early but
             // still posts.
             sleep(autoCloseInterstitialTime * 1000);
        	} catch ( Exception e ) {
        		
        	}
             // Posted so the close runs on the handler's thread.
             handler.post(new Runnable() {
             	public void run() {
             		button.performClick();
             	}
             });
        }
    }

}
