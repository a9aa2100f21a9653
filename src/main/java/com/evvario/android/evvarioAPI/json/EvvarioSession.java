/*
 * Holds the state sent as the JSON body of every backend request and rebuilt from the server's
 * sign-in reply: the auth token, the pipe, the events map and device details. The no-argument
 * constructor creates auth and additional, so both freshly made and Gson-built sessions have them
 * unless the JSON sets them to null.
 */
package com.evvario.android.evvarioAPI.json;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EvvarioSession {

	public Pipe pipe;
	public List<String> p;
	public List<String> s;
	public Additional additional;
	/**
	 * Starts as an empty map, so a new session serializes e as {} rather than leaving it out.
	 */
	public HashMap<String, ArrayList<EvvarioEvent>> e = new HashMap<String, ArrayList<EvvarioEvent>>();
	public ArrayList<String> update;
	public Auth auth;
	public String pipeId;

	public EvvarioSession() {
		auth = new Auth();
		additional = new Additional();
	}

	public static class Pipe {
		public VOne v1;

		public Pipe() {
			v1 = new VOne();
		}

		public static class VOne {
			public String b;
			public String i;
		}
	}

	public static class Additional {
		public String openudid;
		/**
		 * Each device field is read from Build once, when an Additional is constructed.
		 */
		public String device_build = Build.DISPLAY;
		public String device_type = Build.HARDWARE;
		public String device_model = Build.MODEL;
		public String device_serial = "";
		public String android_version = Build.VERSION.RELEASE;
		public String device_brand = Build.BRAND;
		public String device_language = Locale.getDefault().getLanguage();
		public String bundle_indentifier = "";
		public String evvario_sdk_version = "1.0";

		public Additional() {
			// Build.SERIAL exists only from API level 9 (Gingerbread), so older devices keep the
			// empty serial.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				device_serial = Build.SERIAL;
			}
		}

		public Additional(String udid) {
			this.openudid = udid;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				device_serial = Build.SERIAL;
			}
		}
	}

	public static class Auth {
		public String token;
	}
}
