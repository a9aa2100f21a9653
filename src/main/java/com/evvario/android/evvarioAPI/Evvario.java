/*
 * Keeps one process-wide analytics instance that holds the current session and a communicator
 * built from the key and secret. registerAdView adds an event to the session's e map under the
 * event's n, then starts a thread that asks the communicator to push the session. The event update
 * locks the same instance as getEvvarioSession and setEvvarioSession, so replacing the session and
 * adding an event never overlap.
 */
package com.evvario.android.evvarioAPI;

import android.content.Context;

import com.evvario.android.evvarioAPI.json.EvvarioEvent;
import com.evvario.android.evvarioAPI.json.EvvarioSession;

import java.util.ArrayList;

/**
 * Process-wide analytics entry point. Started once with the app's Context, key and secret; it holds
 * the current session, records events in it and pushes it with EvvarioCommunicator.
 */
public class Evvario {

	private static final String EVENT_AD_VIEW = "adView";

	/**
	 * Null until the first getInstance call with arguments; getInstance() without arguments
	 * returns it as it is.
	 */
	private static Evvario instance = null;
	private final Context context;
	private final EvvarioCommunicator communicator;
	private EvvarioSession evvarioSession = new EvvarioSession();

	/**
	 * Starts analytics. Only the first call's arguments take effect; later calls return the
	 * existing instance.
	 */
	public static synchronized Evvario getInstance(Context context, String key, String secret) {
		if (instance == null) {
			instance = new Evvario(context, key, secret);
		}
		return instance;
	}

	/**
	 * The started instance, or null until analytics is started.
	 */
	public static Evvario getInstance() {
		return instance;
	}

	private Evvario(Context context, String key, String secret) {
		// The application Context is kept rather than the caller's, so an Activity passed in is
		// not held by this process-wide object.
		this.context = context.getApplicationContext();
		this.communicator = EvvarioCommunicator.getInstance(key, secret, this);
	}

	public Context getContext() {
		return context;
	}

	public synchronized EvvarioSession getEvvarioSession() {
		return evvarioSession;
	}

	public synchronized void setEvvarioSession(EvvarioSession evvarioSession) {
		this.evvarioSession = evvarioSession;
	}

	/**
	 * Records an ad view in the session and pushes the session off the main thread.
	 */
	public void registerAdView(String zone, String campaignId) {
		EvvarioEvent event = new EvvarioEvent(EVENT_AD_VIEW, System.currentTimeMillis(), zone, campaignId);
		// This takes the same lock as the synchronized session accessors, so the lookup and the
		// add see one session.
		synchronized (this) {
			ArrayList<EvvarioEvent> events = evvarioSession.e.get(event.n);
			// The first event under a given n creates its list, and later ones append to it.
			if (events == null) {
				events = new ArrayList<EvvarioEvent>();
				evvarioSession.e.put(event.n, events);
			}
			events.add(event);
		}
		// Every recording starts its own thread, because the push sends the session over the
		// network.
		new Thread(new Runnable() {
			public void run() {
				communicator.pushSessionData();
			}
		}).start();
	}
}
