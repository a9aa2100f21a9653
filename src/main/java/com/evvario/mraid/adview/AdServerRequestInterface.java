package com.evvario.mraid.adview;

/**
 * Implemented by the caller's request: it names the ad server that ads are fetched from.
 */
public interface AdServerRequestInterface {
	/** The ad server's address, which the ad request is sent to. */
	public abstract String getAdserverURL();
}
