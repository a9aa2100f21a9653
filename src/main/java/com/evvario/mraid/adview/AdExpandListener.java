package com.evvario.mraid.adview;

/**
 * Notified when an ad expands and closes.
 */
public interface AdExpandListener {
	/** Called when the ad expands. */
	public abstract void onExpand();
	/** Called when the ad closes. */
	public abstract void onClose();
}
