/*
 * Collects the parameters for an ad server request in a string map, with setters that check and
 * store values and getters that read them back or compute a fallback. The map is a
 * ConcurrentHashMap, and most reads and writes also lock on the map object itself. Setters drop
 * null, except that the width and height bounds remove their key on null. The latitude, longitude
 * and rad setters parse the text and store it only when the number is in range. When a key is
 * absent, getters return device data read through the stored context (display metrics,
 * orientation, model, Android ID), a fixed default, or null. getUrl hands back whatever
 * getAdserverURL() returns.
 */
package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constructor only keeps the context, so a new request has an empty map and every getter
 * returns its fallback until setters run.
 */
public abstract class AdServerRequest implements AdServerRequestInterface {
	
	/**
	 * Plain public fields outside the parameters map, so neither the setters' checks nor the map
	 * lock apply to them; the sizes start at -1 and timeout at 3000.
	 */
	public int sizeX=-1;
	public int sizeY=-1;
	public int timeout=3000;
	
	// map of parameters to send with adServer request
	protected Map<String, String> parameters = new ConcurrentHashMap<String, String>(); // used to set the parameter and override default one

	// names of server request parameters that can be set by users
	//obligatory parameters
	protected final String parameter_secret = "secret";
	/**
	 * Protected, so subclasses can use the secret and zone keys directly; all other keys except
	 * openudid are private.
	 */
	protected final String parameter_zone = "zone";
	//setable parameters
	private final String parameter_adtype = "adtype";
	private final String parameter_orientation = "orientation";
	private final String parameter_screenwidth = "screenwidth";
	private final String parameter_screenheight = "screenheight";
	private final String parameter_scale = "scale";
	private final String parameter_latitude = "latitude";
	private final String parameter_longitude = "longitude";
	private final String parameter_rad = "rad";
	private final String parameter_useragent = "useragent";
	private final String parameter_devicemodel = "devicemodel";
	private final String parameter_connection = "connection";
	/**
	 * The only public key. setOpenudid and setOpenUDID both write under it, and getOpenUDID reads
	 * it.
	 */
	public static final String parameter_openudid = "openudid";
	private final String parameter_idx = "idx";
	private final String parameter_idx2 = "idx2";
	private final String parameter_gender = "gender";
	private final String parameter_minwidth = "minwidth";
	private final String parameter_maxwidth = "maxwidth";
	private final String parameter_widthoptional = "widthoptional";
	private final String parameter_minheight = "minheight";
	private final String parameter_maxheight = "maxheight";
	private final String parameter_heightoptional = "heightoptional";
	private final String parameter_align = "align";
	private final String parameter_close = "close";
	private final String parameter_browser = "browser";
	private final String parameter_sdkversion = "sdkversion";
	private final String parameter_age = "age";
	
	// targeting parameters
	private final String parameter_country = "country";
	private final String parameter_region = "region";
	private final String parameter_city = "city";
	private final String parameter_area = "area";
	private final String parameter_zip = "zip";
	private final String parameter_carrier = "carrier";
	private final String parameter_income = "income";
	/**
	 * Kept apart from the string map and never validated; it is null until setCustomParameters is
	 * called.
	 */
	private Hashtable<String, Object> customParameters;

	// variable necessary for get information from activity
	private Context appContext;

	/**
	 * Only the getter fallbacks read this context; the screen, scale, orientation and max-size
	 * fallbacks cast it to Activity, so a non-Activity context makes those calls throw
	 * ClassCastException.
	 */
	public AdServerRequest(Context appcontext){
		this.appContext=appcontext;
	}
	
	/*
	 * Method used to set Secret required by AdServer 
	 */

	public AdServerRequest setSecret(String secret) {
		// A null secret changes nothing and logs "secret=null"; any earlier value is kept, and the
		// same holds for the other null-checked setters.
		if (secret != null) {
			synchronized (parameters){
				parameters.put(parameter_secret, secret);
			}
		} else {
			Log.e("MRAID", "secret=" + secret + " (valid: secret != null)");
		}
		return this;
	}
	
	/*
	 * Method used to set Force specific Zone ID 
	 */
	public AdServerRequest setZone(String zone) {
		if (zone != null) {
			synchronized (parameters){
				parameters.put(parameter_zone, zone);
			}
		} else {
			Log.e("MRAID", "zone=" + zone + " (valid: zone != null)");
		}
		return this;
	}

	/* Method used to set AdType of ad */
	public void setAdtype(String adtype) {
		// Returns void, unlike the other setters, so it cannot be chained.
		if (adtype != null) {
			synchronized (parameters){
				parameters.put(parameter_adtype, adtype);
			}
		} else {
			Log.e("MRAID", "adtype=" + adtype + " (valid: adtype != null)");
		}
	}

	/*
	 * Method used to set actual screen orientation Possible orientation
	 * values: landscape; portrait; square
	 */
	public AdServerRequest setOrientation(String orientation) {
		// Stored as given; nothing checks it against the three names listed above.
		if (orientation != null) {
			synchronized (parameters){
				parameters.put(parameter_orientation, orientation);
			}
		} else {
			Log.e("MRAID", "orientation=" + orientation + " (valid: orientation != null)");
		}
		return this;
	}

	/*
	 * Method used to set width of the screen
	 */
	public AdServerRequest setScreenwidth(String screenwidth) {
		// Any non-null text is accepted here, but getScreenwidth parses it with Float.parseFloat,
		// so a non-numeric value makes that getter throw NumberFormatException.
		if (screenwidth != null) {
			synchronized (parameters){
				parameters.put(parameter_screenwidth, screenwidth);
			}
		} else {
			Log.e("MRAID", "screenwidth=" + screenwidth + " (valid: screenwidth != null)");
		}
		return this;
	}

	/*
	 * Method used to set height of the screen
	 */
	public AdServerRequest setScreenheight(String screenheight) {
		if (screenheight != null) {
			synchronized (parameters){
				parameters.put(parameter_screenheight, screenheight);
			}
		} else {
			Log.e("MRAID", "screenheight=" + screenheight + " (valid: screenheight != null)");
		}
		return this;
	}

	/*
	 * Method used to set the screen scale
	 */
	public AdServerRequest setScale(String scale) {
		if (scale != null) {
			synchronized (parameters){
				parameters.put(parameter_scale, scale);
			}
		} else {
			Log.e("ERROR", "scale=" + scale + " (valid: scale != null)");
		}
		return this;
	}

	/*
	 * Method used to set Current location latitude
	 */
	public AdServerRequest setLatitude(String latitude) {
		if (latitude != null) {
			// -1000 lies outside the valid range, so text that fails to parse keeps this value and
			// is rejected below: "abc" prints a stack trace and then logs, while "45.5" parses and
			// is stored.
			double lat = -1000;
			try {
				lat = Double.parseDouble(latitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// NaN fails both comparisons and is rejected; what gets stored is the caller's text,
			// not the parsed double, so "45.50" stays "45.50". A null latitude returns at once
			// with no log.
			if (lat >= -90.0 && lat <= 90.0) {
				synchronized (parameters){
					parameters.put(parameter_latitude, latitude);
				}
			} else {
				Log.e("MRAID", "latitude=" + latitude + "  (valid: -90<=double<=90)");
			}
		}
		return this;
	}

	/* Method used to set Current location longitude */
	public AdServerRequest setLongitude(String longitude){
		if (longitude != null) {
			// Same -1000 sentinel as latitude, but a parse failure is swallowed with no stack
			// trace; only the range log reports it.
			double lon = -1000;
			try {
				lon = Double.parseDouble(longitude);
			} catch (Exception e) {
			}
			if (lon >= -180.0 && lon <= 180.0) {
				synchronized (parameters){
					parameters.put(parameter_longitude, longitude);
				}
			} else {
				Log.e("MRAID", "longitude=" + longitude + " (valid: -180<=double<=180)");
			}
		}
		return this;
	}

	public AdServerRequest setRad(String rad) {
		if (rad != null) {
			double radius = -1000;
			try {
				radius = Double.parseDouble(rad);
			} catch (Exception e) {
			}
			// Checked against the same -180 to 180 range as longitude; for example "-5" is stored
			// and "200" is logged and dropped.
			if (radius >= -180.0 && radius <= 180.0) {
				synchronized (parameters){
					parameters.put(parameter_rad, rad);
				}
			} else {
				Log.e("MRAID", "rad=" + rad + " (valid: -180<=double<=180)");
			}
		}
		return this;
	}

/**
 * From here most setters store any non-null text unchecked and ignore null without logging.
 */
public AdServerRequest setUseragent(String useragent) {
	if (useragent != null) {
		synchronized (parameters){
			parameters.put(parameter_useragent, useragent);
		}
	}
	return this;
}

	/* Method used to set Optional device model */
public AdServerRequest setDevicemodel(String devicemodel) {
	if (devicemodel != null) {
		synchronized (parameters){
			parameters.put(parameter_devicemodel, devicemodel);
		}
	}
	return this;
}

	/*
	 * Method used to set Type of connection
	 */
public AdServerRequest setConnection(String connection) {
	if (connection != null) {
			synchronized (parameters){
				parameters.put(parameter_connection, connection);
			}
		}
		return this;
}
	
/**
 * Writes the same key as setOpenUDID, so whichever runs last wins; any stored value stops
 * getOpenUDID from falling back to ANDROID_ID.
 */
public AdServerRequest setOpenudid(String openudid) {
	if (openudid != null) {
			synchronized (parameters){
				parameters.put(parameter_openudid, openudid);
			}
		}
		return this;
}
	public AdServerRequest setIdx(String idx) {
		if (idx != null) {
			synchronized (parameters){
				parameters.put(parameter_idx, idx);
			}

		}
		return this;
	}

	public AdServerRequest setIdx2(String idx2) {
		if (idx2 != null) {
			synchronized (parameters){
				parameters.put(parameter_idx2, idx2);
			}

		}
		return this;
	}

	public AdServerRequest setGender(String gender) {
		if (gender != null) {
			synchronized (parameters){
				parameters.put(parameter_gender, gender);
			}
		}
		return this;
	}

	public AdServerRequest setAge(String age) {
		if (age != null) {
			synchronized (parameters){
				parameters.put(parameter_age, age);
			}
		}
		return this;
	}

	/*
	 * Method used to set Optional Minimal wanted Creative width;
	 * null removes the parameter
	 */
	public AdServerRequest setMinwidth(Integer minwidth) {
		// Only positive values are stored, as decimal text (320 becomes "320"); zero or a negative
		// value is logged and the old value kept. Nothing compares the minimum with the maximum.
		if (minwidth != null) {
			if (minwidth > 0) {
				synchronized (parameters){
					parameters.put(parameter_minwidth, String.valueOf(minwidth));
				}
			} else {
				Log.e("MRAID", "minwidth=" + minwidth.toString() + " valid>0");
			} 
		}else{
			// Null clears the key, so getMinwidth falls back to 1 again.
			parameters.remove(parameter_minwidth);
		}
		return this ;
	}

	/*
	 * Method used to set Optional Maximum wanted Creative width;
	 * null removes the parameter
	 */
	public AdServerRequest setMaxwidth(Integer maxwidth){
		if (maxwidth != null) {
			if (maxwidth > 0) {
				synchronized (parameters){
					parameters.put(parameter_maxwidth, String.valueOf(maxwidth));
				}
			} else {
				Log.e("MRAID", "maxwidth=" + maxwidth.toString() + " valid>0");
			}
		}else{
			// Clearing the key brings back the display-width fallback in getMaxwidth.
			parameters.remove(parameter_maxwidth);
		}
		return this;
	}

	/*
	 * Method used to set Optional flag whether the Creative width is optional
	 */
	public AdServerRequest setWidthoptional(Boolean optionalwidth){
		
		// There is no null check: String.valueOf(Object) turns a null Boolean into the text
		// "null", which getWidthoptional then returns instead of its "true" default.
		synchronized (parameters){
			parameters.put(parameter_widthoptional, String.valueOf(optionalwidth));
		}
		return this;
	}

	/*
	 * Method used to set Optional Minimal wanted Creative height;
	 * null removes the parameter
	 */
	public AdServerRequest setMinheight (Integer minheight){
		if (minheight != null) {
			if (minheight > 0) {
				synchronized (parameters){
					parameters.put(parameter_minheight, String.valueOf(minheight));
				}
			} else {
				Log.e("MRAID", "minheight=" + minheight.toString() + " valid>0");
			} 
		}else{
			parameters.remove(parameter_minheight);
		}
		return this ;
	}

	/*
	 * Method used to set Optional Maximum wanted Creative height;
	 * null removes the parameter
	 */
	public AdServerRequest setMaxheight(Integer maxheight) {
		if (maxheight != null) {
			if (maxheight > 0) {
				synchronized (parameters){
					parameters.put(parameter_maxheight, String.valueOf(maxheight));
				}
			} else {
				Log.e("MRAID", "maxheight=" + maxheight.toString() + " valid>0");
			}
		}else{
			parameters.remove(parameter_maxheight);
		}
		return this;
	}

	/*
	 * Method used to set Optional flag whether the Creative height is optional
	 */
	public AdServerRequest setHeightoptional(boolean heightoptional) {
		// Takes a primitive boolean, so only "true" or "false" can be stored under this key.
		synchronized (parameters){
			parameters.put(this.parameter_heightoptional, String.valueOf(heightoptional));
		}
		return this;
	}

	/*
	 * Method used to set Optional Ad alignment
	 */
	public AdServerRequest setAlign(String align) {
		if (align != null) {
			synchronized (parameters){
				parameters.put(this.parameter_align, align);
			}
		}
		return this;
	}

	/* Method used to set Optional browser to use */
	public AdServerRequest setBrowser(String browser) {
		if (browser != null) {
			synchronized (parameters){
				parameters.put(this.parameter_browser, browser);
			}
		}
		return this;
	}
	
	/*
	 * Method used to set Optional version of SDK used
	 */
	public AdServerRequest setSDKVersion(String sdkversion) {
			if (sdkversion != null) {
				synchronized (parameters){
					parameters.put(this.parameter_sdkversion, sdkversion);
				}
			}
			return this;
	}
	
	
	/*
	 * Method used by implementation app to add additional targeting parameters.
	 */
	public void setCustomParameters(Hashtable<String, Object> customParameters){
		// Keeps the caller's table itself, not a copy, so later changes to it show through
		// getCustomParameters; null is accepted.
		this.customParameters = customParameters;
	}

	/**
	 * Method used to add country as targetting parameter.
	 * @param country 
	 */
	public AdServerRequest setCountry(String country){
		if (country != null) {
			synchronized (parameters){
				parameters.put(this.parameter_country, country);
			}
		}
		return this;
	}
	
	/**
	 * Method used to add region as targetting parameter.
	 * @param region 
	 */
	public AdServerRequest setRegion(String region){

		if (region != null) {
			synchronized (parameters){
				parameters.put(this.parameter_region, region);
			}
		}
		return this;
	}
	
	/**
	 * Method used to add city as targetting parameter.
	 * @param city 
	 */
	public AdServerRequest setCity(String city){

		if (city != null) {
			synchronized (parameters){
				parameters.put(this.parameter_city, city);
			}
		}
		return this;
	}
	
	/**
	 * Method used to add area as targetting parameter.
	 * @param area 
	 */
	public AdServerRequest setArea(String area){

		if (area != null) {
			synchronized (parameters){
				parameters.put(this.parameter_area, area);
			}
		}
		return this;
	}
	
	/**
	 * Method used to add zip as targetting parameter.
	 * @param zip 
	 */
	public AdServerRequest setZip(String zip){

		if (zip != null) {
			synchronized (parameters){
				parameters.put(this.parameter_zip, zip);
			}
		}
		return this;
	}
	
	/**
	 * Method used to add carrier as targetting parameter.
	 * @param carrier 
	 */
	public AdServerRequest setCarrier(String carrier){

		if (carrier != null) {
			synchronized (parameters){
				parameters.put(this.parameter_carrier, carrier);
			}
		}
		return this;
	}

	/**
	 * Method used to add income as targetting parameter.
	 * @param income 
	 */
	public AdServerRequest setIncome(String income){

		if (income != null) {
			synchronized (parameters){
				parameters.put(this.parameter_income, income);
			}
		}
		return this;
	}	
	
	/**
	 * Method used to add openUDID as targetting parameter.
	 * @param openUDID 
	 */
	public AdServerRequest setOpenUDID(String openUDID){

		if (openUDID != null) {
			synchronized (parameters){
				parameters.put(parameter_openudid, openUDID);
			}
		}
		return this;
	}
	
	
	
	
	
	//getters
	public Hashtable<String, Object> getCustomParameters() {
		return customParameters;
	}
	
	public String getSecret(){
		synchronized (parameters){
			return parameters.get(this.parameter_secret);
		}
	}
	
	public String getZone(){
		synchronized (parameters){
			return parameters.get(this.parameter_zone);
		}
	}
	
	public String getAdtype(){
		synchronized (parameters){
			return parameters.get(this.parameter_adtype);
		}
	}
	
	public String getOrientation() {
		synchronized (parameters){
			// Every write to this key happens under the same lock, so the null check and the
			// second get see the same value.
			if(parameters.get(parameter_orientation)!=null){
				return parameters.get(parameter_orientation);
			}else{
				// The fallback reads the current configuration on every call.
				int orientation = ((Activity) appContext).getResources().getConfiguration().orientation;
				// Reads the current configuration on each call; orientationName maps any value
				// other than portrait or landscape to "square".
				return orientationName(orientation);
			}
		}  
	}

	/**
	 * The name sent for a Configuration orientation. Any value other than portrait or landscape
	 * maps to "square".
	 */
	static String orientationName(int orientation) {
		if (orientation==Configuration.ORIENTATION_PORTRAIT){
			return "portrait";
		}else if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			return "landscape";
		}else{
			return "square";
		}
	}

	public Float getScreenwidth() {
		synchronized (parameters){
			String width = parameters.get(parameter_screenwidth);
			// A stored value is parsed on every call; the 0 default handed to getFloatParameter is
			// never used because width is not null here.
			if (width != null) {
				return getFloatParameter(width,new Float(0));
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				return new Float(metrics.widthPixels);
			}
		}
	}
	
	public Float getScreenheight() {
		synchronized (parameters){
			String height = parameters.get(parameter_screenheight);
			if (height != null) {
				return getFloatParameter(height,new Float(0));
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				return new Float(metrics.heightPixels);
			}
		}
	}

	public Float getScale() {
		synchronized (parameters){
			String scale = parameters.get(parameter_scale);
			if (scale != null) {
				return getFloatParameter(scale,new Float(0));
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The fallback is the display density factor (for example 2.0), not a pixel count,
				// autoboxed to Float.
				return metrics.density;
			}
		}
	}

	public String getLatitude() {
		synchronized (parameters){
			// No fallback: an unset latitude, longitude or rad reads as null.
			if (parameters.get(parameter_latitude)!=null){
				return parameters.get(parameter_latitude);
			}else{
				return null;
			}
		}
	}	

	public String getLongitude() {
		synchronized (parameters){
			if (parameters.get(parameter_longitude)!=null){
				return parameters.get(parameter_longitude);
			}else{
				return null;
			}
		}
	}
	
	public String getRad() {
		synchronized (parameters){
			if (parameters.get(parameter_rad)!=null){
				return parameters.get(parameter_rad);
			}else{
				return null;
			}
		}
	}
	
	public String getUseragent() {
		synchronized (parameters){
			if (parameters.get(parameter_useragent)!=null){
				return parameters.get(parameter_useragent);
			}else{
				// The fallback is the VM's http.agent system property, which can itself be null.
				return System.getProperty("http.agent");
			}
		}
	}

	public String getDevicemodel() {
		synchronized (parameters){
			if (parameters.get(parameter_devicemodel)!=null){
				return parameters.get(parameter_devicemodel);
			}else{
				return Build.MODEL;
			}
		}
	}

	public String getConnection() {
		synchronized (parameters){
			if (parameters.get(parameter_connection)!=null){
				return parameters.get(parameter_connection);
			}else{
				// The fallback is fixed text, so an unset connection still yields this sentence as
				// its value.
				return "connection type not supported yet";
			}
		}
	}
	
	public String getOpenUDID() {
		synchronized (parameters){
			if (parameters.get(parameter_openudid)!=null){
				return parameters.get(parameter_openudid);
			}else{
				// Goes through the content resolver, which any Context has, so this fallback,
				// unlike the display ones, needs no Activity.
				return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
	}

	public String getIdx(){
		synchronized (parameters){
			// idx, idx2, gender and age have no fallback and read as null when unset.
			return parameters.get(this.parameter_idx);
		}
	}
	
	public String getIdx2(){
		synchronized (parameters){
			return parameters.get(this.parameter_idx2);
		}
	}
	
	public String getGender(){
		synchronized (parameters){
			return parameters.get(this.parameter_gender);
		}
	}
	
	public String getAge(){ 
		synchronized (parameters){
			return parameters.get(this.parameter_age);
		}
	}
	
	public Integer getMinwidth() {
		synchronized (parameters){
			String minwidth = parameters.get(parameter_minwidth);
			if (minwidth != null) {
				// Values here come only from setMinwidth as positive decimal text, so parsing
				// succeeds; an unset minimum reads as 1.
				return getIntParameter(minwidth,0);
			} else {
				return new Integer(1);
			}
		}
	}

	public Integer getMaxwidth() {
		synchronized (parameters){
			String maxwidth = parameters.get(parameter_maxwidth);
			if (maxwidth != null) {
				return getIntParameter(maxwidth,0);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// An unset maximum is the full display width in pixels, so with neither bound set
				// the width range is 1 up to the screen width, for example 1 to 1080.
				return new Integer(metrics.widthPixels);
			}
		}	
	}

	public String getWidthoptional() {
		synchronized (parameters){
			if (parameters.get(parameter_widthoptional)!=null){
				return parameters.get(parameter_widthoptional);
			}else{
				// A missing flag reads as "true"; a stored one is whatever String.valueOf
				// produced.
				return "true";
			}
		}
	}

	public Integer getMinheight() {
		synchronized (parameters){
			String minheight = parameters.get(parameter_minheight);
			if (minheight != null) {
				return getIntParameter(minheight,0);
			} else {
				return new Integer(1);
			}
		}
	}

	public Integer getMaxheight() {
		synchronized (parameters){
			String maxheight = parameters.get(parameter_maxheight);
			if (maxheight != null) {
				return getIntParameter(maxheight,0);
			} else {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				return new Integer(metrics.heightPixels);
			}
		}
	}
	
	/**
	 * Reads the heightoptional key that setHeightoptional writes; "true" when unset.
	 */
	public String getHeighthoptional() {
		synchronized (parameters){
			if (parameters.get(parameter_heightoptional)!=null){
				return parameters.get(parameter_heightoptional);
			}else{
				return "true";
			}
		}
	}
	
	public String getAlign() {
		synchronized (parameters){
			if (parameters.get(parameter_align)!=null){
				return parameters.get(parameter_align);
			}else{
				return "center";
			}
		}
	}

	public String getClose() {
		synchronized (parameters){
			if (parameters.get(parameter_close)!=null){
				return parameters.get(parameter_close);
			}else{
				return "false";
			}
		}
	}

	public String getBrowser() {
		synchronized (parameters){
			if (parameters.get(parameter_browser)!=null){
				return parameters.get(parameter_browser);
			}else{
				return "app";
			}
		}
	}
	
	public String getSDKVersion() {
		synchronized (parameters){
			if (parameters.get(parameter_sdkversion)!=null){
				return parameters.get(parameter_sdkversion);
			}else{
				return "SDK version unknown";
			}
		}
	}
	
	// url to send ad server request
	public String getUrl(){
		// Locks on the object returned by one getAdserverURL() call and returns the result of a
		// second call; the lock only excludes code synchronizing on that same object, and a null
		// first result throws NullPointerException at the synchronized statement.
		synchronized (getAdserverURL()) {
			return getAdserverURL();
		}
	}	
	
	// help getters
	private Integer getIntParameter(String parameter, Integer defaultValue){
		// Null gives the default, but non-numeric text throws NumberFormatException instead of
		// falling back.
		if (parameter != null) {
			return Integer.parseInt(parameter);
		} else {
			return defaultValue;
		}
	}
	
	private Float getFloatParameter(String parameter, Float defaultValue){
		if (parameter != null) {
			// Same rule for floats: "1.5" gives 1.5, and "wide" throws.
			return Float.parseFloat(parameter);
		} else {
			return defaultValue;
		}
	}
	
	public String getCountry(){
		synchronized (parameters){
			// The targeting getters have no fallback and return null when unset, unlike the device
			// getters above.
			if (parameters.get(this.parameter_country)!=null){
				return parameters.get(this.parameter_country);
			}else{
				return null;
			}
		}
	}
	
	public String getRegion(){
		synchronized (parameters){
			if (parameters.get(this.parameter_region)!=null){
				return parameters.get(this.parameter_region);
			}else{
				return null;
			}
		}
	}
	
	public String getCity(){
		synchronized (parameters){
			if (parameters.get(this.parameter_city)!=null){
				return parameters.get(this.parameter_city);
			}else{
				return null;
			}
		}
	}
	
	public String getArea(){
		synchronized (parameters){
			if (parameters.get(this.parameter_area)!=null){
				return parameters.get(this.parameter_area);
			}else{
				return null;
			}
		}
	}
	
	public String getZip(){
		synchronized (parameters){
			if (parameters.get(this.parameter_zip)!=null){
				return parameters.get(this.parameter_zip);
			}else{
				return null;
			}
		}
	}
	
	public String getCarrier(){
		synchronized (parameters){
			if (parameters.get(this.parameter_carrier)!=null){
				return parameters.get(this.parameter_carrier);
			}else{
				return null;
			}
		}
	}
	
	public String getIncome(){
		synchronized (parameters){
			if (parameters.get(this.parameter_income)!=null){
				return parameters.get(this.parameter_income);
			}else{
				return null;
			}
		}
	}
	
}
