/*
 * Holds one process-wide cache of the detected SDK version and user agent behind a lazily created
 * instance. Every accessor locks that instance, so values written while one view is built are seen
 * by views built later on any thread.
 */
package com.evvario.mraid.adview;

/**
 * One shared cache of the detected SDK version and user agent, filled by the first view and read
 * by later ones.
 */
public class AutoDetectParameters {

	private static AutoDetectParameters instance = null;
	private String version;
	private String ua;

	public static synchronized AutoDetectParameters getInstance() {
		if (instance == null) {
			instance = new AutoDetectParameters();
		}
		return instance;
	}

	public synchronized String getVersion() {
		return version;
	}

	public synchronized void setVersion(String version) {
		this.version = version;
	}

	public synchronized String getUa() {
		return ua;
	}

	public synchronized void setUa(String ua) {
		this.ua = ua;
	}
}
