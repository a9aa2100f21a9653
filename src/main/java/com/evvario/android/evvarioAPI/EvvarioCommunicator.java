/*
 * Authenticates the app with the ad backend and uploads the current session. pushSessionData runs
 * connect, which returns false when offline. It reuses a stored token if a verification POST
 * succeeds, and otherwise signs a fresh HMAC-SHA1 request and replaces the session with the
 * server's reply. Both paths send the whole session, including its queued events, as the JSON
 * body, and clear those events only after the server accepts. One shared instance holds the key,
 * the secret and the Evvario owner, and the session lives on that owner, where it is read and
 * written.
 */
package com.evvario.android.evvarioAPI;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.evvario.android.evvarioAPI.json.EvvarioEvent;
import com.evvario.android.evvarioAPI.json.EvvarioSession;
import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EvvarioCommunicator {

	private final String key;
	private final String secret;
	private final Gson gson = new Gson();
	private final Evvario evvario;
	/**
	 * The endpoint can be overridden with the evvario.sdk.url system property, which is read once
	 * when the class loads.
	 */
	static final String SDK_URL = System.getProperty("evvario.sdk.url", "https://sdk2.ads-backend.example/sessions");
	/**
	 * Shared by getInstance and never reset here, so the first instance lasts for the life of the
	 * process.
	 */
	private static EvvarioCommunicator instance = null;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Builds an 11-character nonce, drawing each character uniformly from the 62 letters and
	 * digits in NONCE_CHARS, which gives 62^11 possible values.
	 */
	private static String createNonce() {
		StringBuilder nonce = new StringBuilder(11);
		for (int i = 0; i < 11; i++) {
			nonce.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
		}
		return nonce.toString();
	}

	/**
	 * Only the first call's arguments take effect; later calls return the existing instance and
	 * ignore key, secret and evvario.
	 */
	static EvvarioCommunicator getInstance(String key, String secret,
			Evvario evvario) {
		if (instance == null) {
			instance = new EvvarioCommunicator(key, secret, evvario);
		}
		return instance;
	}

	private EvvarioCommunicator(String key, String secret, Evvario evvario) {
		this.key = key;
		this.secret = secret;
		this.evvario = evvario;
	}

	/**
	 * True only when there is an active network and it reports connected or connecting; a null
	 * active network counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = 
		        (ConnectivityManager)evvario.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()){
			return true;
		}
		return false;
	}
	
	private synchronized boolean connect() {
		if (!isOnline()) {
			Log.w("Evvario", "No internet connection available");
			return false;
		}
		Log.d("EVVARIO", "Pushing session data");
		// Token reuse needs a session, an auth object, a token and a pipe. If any is missing, or
		// the server rejects the token (which sets auth to null), control falls through to a fresh
		// sign-in.
		if (evvario.getEvvarioSession() != null
				&& evvario.getEvvarioSession().auth != null
				&& evvario.getEvvarioSession().auth.token != null
				&& evvario.getEvvarioSession().pipe != null
				&& verifyCurrentAuthToken()) {
			Log.w("EVVARIO", "Current token verified");
			return true;
		}
		String signatureBaseString = null;
		// The parameters are joined as
		// auth_consumer_key=K&auth_nonce=N&auth_timestamp=T&auth_version=1, with T in milliseconds
		// since the epoch.
		StringBuffer authHeader = new StringBuffer();
		authHeader.append("auth_consumer_key=");
		authHeader.append(key);
		authHeader.append("&auth_nonce=");
		authHeader.append(createNonce());
		authHeader.append("&auth_timestamp=");
		authHeader.append(String.valueOf(System.currentTimeMillis()));
		authHeader.append("&auth_version=1");
		try {
			// The signature covers the URL-encoded parameter string and uses key followed by
			// secret as the HMAC key. If hashing throws, the header keeps the auth_signature=
			// label with no value after it.
			signatureBaseString = urlEncode(authHeader.toString());
			authHeader.append("&auth_signature=");
			authHeader.append(this.hmacSHA1(key + secret,
					signatureBaseString));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The full string, signature included, is URL-encoded a second time, so each '&' and '='
		// reaches the header as %26 and %3D.
		String authorization = urlEncode(authHeader.toString());
		
		
		// The POST body is the current session serialized to JSON. A null response means the
		// request itself failed and was already reported.
		HttpResponse resp = postData(authorization, true);
		
		if (resp == null) {
				Log.w("EVVARIO", "No server response received. " );
				return false;
		}
		
		
		HttpEntity entity = resp.getEntity();
		// Only 201 counts as a successful sign-in here, while verifyCurrentAuthToken accepts any
		// 2xx code. On failure the stored auth is dropped and the body is consumed so the
		// connection is released.
		if (resp.getStatusLine().getStatusCode() != 201) {
			// authentication failed
			try {
				Log.w("EVVARIO", resp.getStatusLine().getStatusCode()
						+ " Authentication failed: "
						+ (entity == null ? "" : EntityUtils.toString(entity)));
			} catch (IOException e) {
				BugSenseHandler.sendException(e);
			}
			evvario.getEvvarioSession().auth = null;
			try {
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				BugSenseHandler.sendException(e);
			}
			return false;
		}
		if (entity != null) {
			try {
				String json = EntityUtils.toString(entity,
						EntityUtils.getContentCharSet(entity));
				// Gson builds a new session from the reply, and it becomes the owner's session
				// outright; purgeAndInitSession then gives it an empty events map.
				EvvarioSession loadedSession = gson.fromJson(json,
						EvvarioSession.class);
				if (loadedSession != null) {

					evvario.setEvvarioSession(loadedSession);
					evvario.getEvvarioSession().auth.token = loadedSession.auth.token;
					evvario.getEvvarioSession().pipe = loadedSession.pipe;
					purgeAndInitSession();
					entity.consumeContent();
				} else {
					Log.w("EVVARIO", "Invalid json body recieved: " + json);
					return false;
				}

			} catch (IOException e) {
				BugSenseHandler.sendException(e);
				return false;
			}

		} else {
			Log.e("EVVARIO", "No valid response received from server");
			return false;
		}
		return true;
	}

	/**
	 * will try to authenticate with server if neccessary and push available
	 * events
	 * 
	 */
	public synchronized boolean pushSessionData() {
		return connect();
	}

	/**
	 * @param text
	 *            non-urlencoded string
	 * @return urlenoced string
	 */
	private String urlEncode(String text) {
		// URLEncoder writes a space as '+', which is changed to %20, while '*' becomes %2A and %7E
		// goes back to '~'. For example, "a b*~" becomes "a%20b%2A~". If UTF-8 is unsupported, the
		// input is returned unchanged.
		try {
			text = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			Log.e("EVVARIO", "Error while encoding headers", e);
		}
		return text;
	}

	// Verify if current auth token is still valid,
	// * returns true if the server accepts it (a 2xx code)
	// * returns false for any other code, such as 401 or a server error
	private synchronized boolean verifyCurrentAuthToken() {

		// Reuse sends only auth_token=<token>, URL-encoded, with no nonce or signature.
		String authorization = urlEncode("auth_token=" + evvario.getEvvarioSession().auth.token);
		HttpResponse resp = postData(authorization, false);

		if (resp == null) {
			return false;
		}
		// Integer division groups codes by hundreds: 204 / 100 is 2 and passes, while 401 / 100 is
		// 4 and fails.
		if (resp.getStatusLine().getStatusCode() / 100 != 2) {
			try {
				Log.w("EVVARIO",
						"Auth failed, server said: "
								+ EntityUtils.toString(resp.getEntity(),
										"UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			evvario.getEvvarioSession().auth = null;
			return false;
		}
		Log.d("EVVARIO", "Valid token found, re-using");

		// Success clears the events map, because the events just posted in the body were accepted.
		purgeAndInitSession();
		return true;
	}

	// clear list of events - attached to current session
	private synchronized void purgeAndInitSession() {
		// Leaves the session with a non-null, empty events map; a map that is already empty is
		// kept as it is.
		if (evvario.getEvvarioSession().e == null) {
			evvario.getEvvarioSession().e = new HashMap<String, ArrayList<EvvarioEvent>>();
		} else if (evvario.getEvvarioSession().e.size() > 0) {
			Log.d("EVVARIO", "Clearing past event data");
			evvario.getEvvarioSession().e = new HashMap<String, ArrayList<EvvarioEvent>>();
		}
	}

	private synchronized HttpResponse postData(String authorization,
			boolean addDeviceData) {

		// A new DefaultHttpClient is created for each request, so no connection or cookie state
		// carries over between calls.
		HttpPost httppost = new HttpPost(SDK_URL);
		// add user-agent headers
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse resp = null;
		PackageInfo pinfo;
		// If the package info can't be found, the error is reported and the request is sent
		// without this custom User-Agent value.
		try {
			pinfo = evvario
					.getContext()
					.getPackageManager()
					.getPackageInfo(evvario.getContext().getPackageName(),
							PackageManager.GET_META_DATA);
			// The User-Agent ends with the app's package name and version code, joined by a dash.
			httppost.setHeader("User-Agent", "Chrome Android/"
					+ pinfo.packageName + "-" + pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			BugSenseHandler.sendException(e);
		}

		try {
			String postData = gson.toJson(evvario.getEvvarioSession());
			httppost.setEntity(new StringEntity(postData, "UTF-8"));
			httppost.setHeader("Content-Type", "application/json");
			httppost.setHeader("Content-encoding", "UTF-8");
			httppost.setHeader("Authorization", authorization);

			Log.d("EVVARIO", "Getting ready to post to: " + SDK_URL);
			// Protocol and I/O failures are sent to BugSense and leave resp null, which callers
			// treat as no response.
			resp = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
			BugSenseHandler.sendException(e);
		} catch (IOException e) {
			BugSenseHandler.sendException(e);
		}
		return resp;
	}

	private String hmacSHA1(String key, String value)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {

		Log.d("EVVARIO", "Encrypting: " + value);
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key and message bytes use the platform default charset.
		SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "HmacSHA1");
		try {
			mac.init(secret);
		} catch (InvalidKeyException e) {
			BugSenseHandler.sendException(e);
		}

		byte[] hashMac = mac.doFinal(value.getBytes());

		// Signum 1 makes the digest read as non-negative. SHA-1 yields 20 bytes, so the format is
		// %040x and the result is 40 hex digits.
		BigInteger hash = new BigInteger(1, hashMac);
		// Zero-padded, so a digest with leading zero bits keeps all its places.
		return String.format("%0" + (hashMac.length * 2) + "x", hash);
	}
}
