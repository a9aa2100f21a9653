/*
 * Represents one event held in a session's events map, serialized by Gson through its public
 * fields. Every constructor stamps a fresh random nonce. The four-argument form leaves pipeId
 * null, and the no-argument form leaves every field except nonce null.
 */
package com.evvario.android.evvarioAPI.json;

import java.security.SecureRandom;

public class EvvarioEvent{
	private static final SecureRandom RANDOM = new SecureRandom();

	private static String createNonce() {
		// Hex of a random long without leading zeros: 255 gives "ff", and a negative long gives 16
		// digits in two's complement.
		return Long.toHexString(RANDOM.nextLong());
	}
	public String n;
	public Long t;
	public String zoneId;
	public String pipeId;
	public String campaignId;
	public String nonce;
	
	public EvvarioEvent(String eventName, Long eventTime, String zoneId,
			String campaignId, String pipeId) {
		this.n = eventName;
		this.t = eventTime;
		this.zoneId = zoneId;
		this.campaignId = campaignId;
		this.pipeId = pipeId;
		this.nonce = createNonce();
	}
	
	public EvvarioEvent(String eventName, Long eventTime, String zoneId,
			String campaignId) {
		this.n = eventName;
		this.t = eventTime;
		this.zoneId = zoneId;
		this.campaignId = campaignId;
		this.nonce = createNonce();
	}
	
	public EvvarioEvent() {
		// default events dont need to carry info
		this.nonce = createNonce();
	}

}
