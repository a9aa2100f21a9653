/*
 * A thread that sleeps for the given number of seconds and then posts a step to the handler that
 * makes the button visible, so the view change happens on the handler's thread.
 */
package com.evvario.mraid.adview;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

/**
 * Shows the close button once the delay ends.
 */
public class TimedShowCloseButton extends Thread {

	private final Handler handler;
	private final Button button;
	private final Integer showCloseButtonTime;

	public TimedShowCloseButton(Handler _handler, Button _button, Integer _showCloseButtonTime) {
		handler = _handler;
		button = _button;
		showCloseButtonTime = _showCloseButtonTime;
	}

	public void run() {
		// A delay of 2 becomes a 2000 ms sleep; an interrupt ends the wait early, and the button
		// is still shown.
		try {
			// The time is in seconds.
			sleep(showCloseButtonTime * 1000);
		} catch (InterruptedException e) {
		}
		// Posted so the button changes on the handler's thread.
		handler.post(new Runnable() {
			public void run() {
				button.setVisibility(View.VISIBLE);
			}
		});
	}
}
