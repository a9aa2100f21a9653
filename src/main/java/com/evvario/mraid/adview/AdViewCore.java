/*
 * Shows ads in a WebView. Construction registers the page's mraid object; the constructors that
 * take a request also fill it in and start loadAd, which queries the ad server on a background
 * thread and posts the returned markup back to the view's handler. The page's expand and close
 * calls reach this view through DisplayController on that same handler. expand lifts the view out
 * of its parent into one static frame and starts AdActivity, and close puts the view back at its
 * old index with its old layout params. Subclasses hook in through AutoDetectParameters and
 * InterstitialClose.
 */
package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The WebView under AdView. It fetches an ad for its request's zone from the ad server and shows
 * the ad's markup, gives the ad's page its mraid object (DisplayController), and moves into
 * AdActivity when the page expands it.
 */
public class AdViewCore extends WebView {

	/** The frame that an expanded view sits in, shown by AdActivity. */
	private static ViewGroup expandedFrame = null;

	protected AdServerRequest adserverRequest;
	/**
	 * Created with the view, so it posts to the looper of the thread that built it; markup loads
	 * and the page's expand and close all run there.
	 */
	protected Handler handler = new Handler();
	protected boolean isInterstitial = false;
	protected ViewGroup parentView;
	protected DisplayController mDisplayController;
	private AdExpandListener adExpandListener;
	private int backgroundColor = Color.WHITE;
	private Context adActivityContext;
	private boolean expanded = false;
	/**
	 * Where the view sat before expand (parent, index and layout params), which close uses to
	 * restore it.
	 */
	private ViewGroup expandParent;
	private int expandIndex;
	private ViewGroup.LayoutParams expandParams;

	public AdViewCore(Context context) {
		super(context);
		init();
	}

	public AdViewCore(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdViewCore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AdViewCore(Context context, String locationID, String AdType, AdServerRequest ar) {
		super(context);
		init();
		// The caller's request object is kept and written to, not copied, so the zone and ad type
		// land in it.
		adserverRequest = ar;
		adserverRequest.setZone(locationID);
		setAdtype(AdType);
		// Must run before loadAd, because the request thread reads the request's parameters as
		// they stand when it runs.
		AutoDetectParameters(context);
		loadAd();
	}

	protected AdViewCore(Context context, boolean isInterstitial, AdViewCore adView) {
		super(context);
		init();
		this.isInterstitial = isInterstitial;
		// Shares the other view's request object, so its zone, ad type and later changes are
		// common to both views.
		adserverRequest = adView.adserverRequest;
		AutoDetectParameters(context);
		loadAd();
	}

	private void init() {
		// Each view gets its own DisplayController, exposed to the page as mraid, which needs
		// JavaScript enabled.
		mDisplayController = new DisplayController(this);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(mDisplayController, "mraid");
	}

	/**
	 * Requests an ad for the request's zone off the main thread and shows its markup on the
	 * view's handler. A reply with no ad, or a failed request, is logged and leaves the view as
	 * it is.
	 */
	void loadAd() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The query is built from the request's parameters map followed by the custom
					// parameters, and URLEncodedUtils encodes all of them as UTF-8.
					List<NameValuePair> query = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> parameter : adserverRequest.parameters.entrySet()) {
						query.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
					}
					// Custom parameters may be null, and then only the request's own parameters
					// are sent; their values go through String.valueOf.
					if (adserverRequest.getCustomParameters() != null) {
						for (Map.Entry<String, Object> parameter : adserverRequest.getCustomParameters().entrySet()) {
							query.add(new BasicNameValuePair(parameter.getKey(), String.valueOf(parameter.getValue())));
						}
					}
					HttpGet get = new HttpGet(adserverRequest.getUrl() + "?" + URLEncodedUtils.format(query, "UTF-8"));
					HttpResponse resp = new DefaultHttpClient().execute(get);
					String json = EntityUtils.toString(resp.getEntity(), "UTF-8");
					// Gson returns null for an empty body, and that case falls into the no-ad
					// branch below.
					final AdServerResponse.JSONResponseAdServer response = new Gson().fromJson(json,
							AdServerResponse.JSONResponseAdServer.class);
					// A missing response, a missing ad and an empty ad all count as no ad, and the
					// view keeps whatever it showed before.
					if (response == null || response.getAd() == null || response.getAd().length() == 0) {
						Log.w("MRAID", "No ad for zone " + getZone() + ": " + json);
						return;
					}
					// The WebView is only touched on the handler's thread, never on this network
					// thread.
					handler.post(new Runnable() {
						public void run() {
							loadDataWithBaseURL(null, response.getAd(), "text/html", "UTF-8", null);
						}
					});
				} catch (Exception e) {
					// Any failure while building, sending or parsing the request lands here; it is
					// logged under the MRAID tag and nothing is retried.
					Log.e("MRAID", "Ad request failed: " + e);
				}
			}
		}).start();
	}

	public String getZone() {
		// Null when the view was built without a request.
		return adserverRequest == null ? null : adserverRequest.getZone();
	}

	public void setAdtype(String adtype) {
		// Without a request, the ad type is dropped.
		if (adserverRequest != null) {
			adserverRequest.setAdtype(adtype);
		}
	}

	/**
	 * Hook that runs before the first ad request; AdView fills the request's detected values.
	 */
	protected void AutoDetectParameters(Context context) {
	}

	/**
	 * Hook that runs when the ad's page closes the ad; AdView hides an interstitial.
	 */
	protected void InterstitialClose() {
	}

	/**
	 * Hands the caller's object to the ad's page, where its script reaches it as JSONUtility.
	 */
	public void setJSONUtilityInterface(JSONUtilityInterface jsonui) {
		addJavascriptInterface(jsonui, "JSONUtility");
	}

	public AdExpandListener getAdExpandListener() {
		return adExpandListener;
	}

	public void setAdExpandListener(AdExpandListener adExpandListener) {
		this.adExpandListener = adExpandListener;
	}

	@Override
	public void setBackgroundColor(int color) {
		// The color is kept so that getBackgroundColor can return it; it is white until set.
		backgroundColor = color;
		super.setBackgroundColor(color);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public static ViewGroup getExpandedFrame() {
		return expandedFrame;
	}

	/**
	 * Set by the AdActivity that shows the expanded view; it is finished on close.
	 */
	public void setContext(Context context) {
		adActivityContext = context;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Every attach calls startOrientationListener, which registers a receiver only once per
		// controller.
		mDisplayController.startOrientationListener();
	}

	/**
	 * Moves the view from its parent into the expanded frame and starts AdActivity to show it.
	 */
	void expand() {
		// A second expand while expanded does nothing, so the saved parent, index and params are
		// not overwritten.
		if (expanded) {
			return;
		}
		expandParent = (ViewGroup) getParent();
		// A view with no parent is still expanded, but close then has nowhere to put it back.
		if (expandParent != null) {
			expandIndex = expandParent.indexOfChild(this);
			expandParams = getLayoutParams();
			expandParent.removeView(this);
		}
		// AdActivity finds the view by this id, so a view without one gets a generated id first.
		if (getId() == View.NO_ID) {
			setId(View.generateViewId());
		}
		// The frame is static, so only the most recently expanded view can be reached through
		// getExpandedFrame.
		expandedFrame = new FrameLayout(getContext());
		expandedFrame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		expanded = true;
		Intent intent = new Intent(getContext(), AdActivity.class);
		intent.putExtra("AdViewID", getId());
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's Context is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		// The listener hears onExpand once AdActivity has been asked to start, not once it shows.
		if (adExpandListener != null) {
			adExpandListener.onExpand();
		}
	}

	/**
	 * Puts an expanded view back into its parent and finishes AdActivity, then tells the listener
	 * and runs InterstitialClose.
	 */
	void close() {
		// When the view is not expanded, only the listener and InterstitialClose run; this is how
		// the page closes an interstitial.
		if (expanded) {
			expanded = false;
			expandedFrame.removeView(this);
			expandedFrame = null;
			if (expandParent != null) {
				// The view goes back at its old index with its old params, so its siblings keep
				// their order: a view that was child 1 of three returns as child 1.
				expandParent.addView(this, expandIndex, expandParams);
			}
			// Only an Activity can be finished, and the stored context is dropped so that a later
			// close cannot finish it again.
			if (adActivityContext instanceof Activity) {
				((Activity) adActivityContext).finish();
			}
			adActivityContext = null;
		}
		if (adExpandListener != null) {
			adExpandListener.onClose();
		}
		InterstitialClose();
	}
}
