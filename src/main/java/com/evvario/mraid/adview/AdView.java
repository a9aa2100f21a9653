/*
 * Shows an ad that can move itself into a full-screen interstitial wrapper. The wrapper has a
 * close button that can be revealed after a delay, and the interstitial can close itself when a
 * timer runs out. Any missing SDK version or user agent on the server request is filled in. When
 * the background is transparent, the view draws through an offscreen bitmap, and that bitmap also
 * decides whether touches on fully clear pixels are declined. onDraw builds the bitmap,
 * onTouchEvent reads it and detaching frees it. The interstitial settings must be set through the
 * setters before showInterstitial reads them.
 */
package com.evvario.mraid.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evvario.android.evvarioAPI.Evvario;

@SuppressLint("NewApi")
public class AdView extends AdViewCore {
	/**
	 * Delay handed to TimedShowCloseButton when positive; null is treated as -1, which keeps the
	 * button hidden, and 0 shows it at once.
	 */
	private Integer showCloseButtonTime;
	/**
	 * Seconds until the interstitial closes itself through a click on its close button; null, 0 or
	 * a negative value means no auto-close.
	 */
	private Integer autoCloseInterstitialTime;
	/**
	 * Null is treated as true; false asks the system UI for fullscreen when the interstitial
	 * opens.
	 */
	private Boolean isShowPhoneStatusBar;
	/**
	 * Optional close button from the caller; when null, each open builds a new bottom-centred
	 * "Close" button.
	 */
	private Button closeButton;
	private String adType;
	/**
	 * Created by initOverlayView or by the first overlay setter; until then the getters fall back
	 * to null or 0.
	 */
	private OverlayConfig overlayConfig = null;
	public AdView(Context context) {
		super(context);
		
	}

	protected AdView(Context context, boolean isInterstitial, AdViewCore adView) {
		super(context, isInterstitial, adView);
		
	}
	public void setJSONUtilityInterface( JSONUtilityInterface jsonui) {
		   super.setJSONUtilityInterface( jsonui);
		  
		}
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Of the constructors here, only this one runs the detection of SDK version and user
		// agent.
		AutoDetectParameters(context);
	}
	public AdView(Context context, String locationID, String AdType, AdServerRequest ar) {
		super(context, locationID, AdType, ar);
        
		
	}

	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    
	}

	@Override
	protected void onDetachedFromWindow() {
		// Freeing the offscreen buffer on detach releases the bitmap memory; onDraw rebuilds it
		// from scratch if the view draws again.
		if(imageCanvas != null) {
			imageCanvas = null;
		}
		if(paint != null) {
			paint = null;
		}
		if(matrix != null) {
			matrix = null;
		}
		if(clear != null) {
			clear = null;
		}
		if(image != null) {
			image.recycle();
			image = null;
		}
		mDisplayController.stopOrientationListener();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Open a interstitial Ad
	 *
	 */
	public void showInterstitial() {
	    // Registration happens only when the Evvario singleton already exists; the interstitial
	    // opens either way.
	    if (Evvario.getInstance() != null) {
		    Evvario.getInstance().registerAdView(getZone(), "CampaignID");
	    }
        // Set before opening so that InterstitialClose later hides this view.
        isInterstitial = true;
	    openInterstitialForm(this.getContext(), showCloseButtonTime, autoCloseInterstitialTime, isShowPhoneStatusBar, this, closeButton);
	}
	/**
	 * Normalises the settings, moves the ad into a new full-size RelativeLayout with a close
	 * button, starts the timers, and attaches the wrapper to parentView.
	 */
	private void openInterstitialForm(Context myContext, Integer _showCloseButtonTime, Integer _autoCloseInterstitialTime, Boolean _isShowPhoneStatusBar, AdView _adContent, Button _closeButton) {

	    if (getAdExpandListener() != null) {
		    getAdExpandListener().onExpand();
	    } else {
            Log.w("MRAID", "No Expand listener set");
        }
	    final RelativeLayout mainLayout;
	    final Button closeButton;
	    if (_showCloseButtonTime == null) {
		    _showCloseButtonTime = -1;
	    }
	    if (_autoCloseInterstitialTime == null || _autoCloseInterstitialTime < 0) {
		    _autoCloseInterstitialTime = 0;
	    }
	    if (_isShowPhoneStatusBar == null) {
		    _isShowPhoneStatusBar = true;
	    }
	    // The first open records the ad's original container, and later opens reuse it, so each
	    // wrapper is added to that same view even after the ad has been moved into an earlier
	    // wrapper.
	    if (parentView == null) {
		    parentView = (ViewGroup) _adContent.getParent();
	    }
	    // A view can have only one parent, so the ad must leave its container, or the wrapper of
	    // an interstitial still open, before mainLayout can take it. That old wrapper goes too,
	    // and lets go of its close button, which may be the caller's.
	    ViewGroup currentParent = (ViewGroup) _adContent.getParent();
	    if (currentParent != null) {
		    currentParent.removeView(_adContent);
		    if (currentParent.getParent() == parentView) {
			    currentParent.removeAllViews();
			    parentView.removeView(currentParent);
		    }
	    }
		
	    mainLayout = new RelativeLayout(myContext);
	    mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    _adContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    mainLayout.addView(_adContent);
	    if (_closeButton == null) {
		    closeButton = new Button(myContext);
	        closeButton.setText("Close");
	        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
	        closeButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	        closeButton.setLayoutParams(closeButtonParams);
	        
	    } else {
		    closeButton = _closeButton;
	    }
	    // Closing empties and hides the wrapper, then resets the system UI flags, which opening set
	    // to fullscreen when the status bar is not to be shown.
	    closeButton.setOnClickListener( new OnClickListener() {
			@Override
	        public void onClick(View view) {
	            if (getAdExpandListener() != null) {
		            getAdExpandListener().onClose();
	            }
	            mainLayout.removeAllViews();
	            mainLayout.setVisibility(INVISIBLE);
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            	parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	            }
	        }
	    } );
	    mainLayout.addView(closeButton);
	    // Example: -1 keeps the button hidden with no timer; 0 shows it at once; 5 hides it and
	    // hands 5 to TimedShowCloseButton.
	    if (_showCloseButtonTime < 0) {
		    closeButton.setVisibility(View.INVISIBLE);
	    } else if (_showCloseButtonTime <= 0) {
		    closeButton.setVisibility(View.VISIBLE);
	    } else {
		    closeButton.setVisibility(View.INVISIBLE);
	        new TimedShowCloseButton(handler, closeButton, _showCloseButtonTime).start();
	    }
	    // Example: 10 starts a CloseVisibilityTimer that clicks the close button after 10 seconds,
	    // which runs the same close path as a tap.
	    if (_autoCloseInterstitialTime > 0) {
	    	new CloseVisibilityTimer(handler, _autoCloseInterstitialTime, closeButton).start();
	    }
	        // If the ad had no parent when first opened, the wrapper is built but never attached.
	        if (parentView != null) {
	        	parentView.addView(mainLayout);
				if (!_isShowPhoneStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					parentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
	    
		}
	}
	public void setUA(String UA) {
	    adserverRequest.setUseragent(UA);
	}
	public String getUA() {
		return adserverRequest.getUseragent();
	}
	public Integer getShowCloseButtonTime() {
		return showCloseButtonTime;
	}
	public void setShowCloseButtonTime(Integer showCloseButtonTime) {
		this.showCloseButtonTime = showCloseButtonTime;
	}
	public Integer getAutoCloseInterstitialTime() {
		return autoCloseInterstitialTime;
	}
	public void setAutoCloseInterstitialTime(Integer autoCloseInterstitialTime) {
		this.autoCloseInterstitialTime = autoCloseInterstitialTime;
	}
	public Boolean getIsShowPhoneStatusBar() {
		return isShowPhoneStatusBar;
	}
	public void setIsShowPhoneStatusBar(Boolean isShowPhoneStatusBar) {
		this.isShowPhoneStatusBar = isShowPhoneStatusBar;
	}
	public Button getCloseButton() {
		return closeButton;
	}
	public void setCloseButton(Button closeButton) {
		this.closeButton = closeButton;
	}
    /**
     * Keeps the type locally and also passes it to the core, so getMadsAdType returns only what
     * was last set through this method.
     */
    public void setMadsAdType(String adType) {
        this.adType = adType;
    	setAdtype(adType);
    }
    public String getMadsAdType() {
        return adType;
    }
    
    /**
     * Hides the ad view once an interstitial is closed
     *
     */
    @Override
    protected void InterstitialClose() {
    	// Only interstitials hide here, and the visibility change is posted so that it runs on the
    	// handler's thread.
    	if (isInterstitial) {
    		handler.post(new Runnable() {
				public void run() {
					setVisibility(View.INVISIBLE);
				}
			});
    	}
    }
    
    @Override
	protected void AutoDetectParameters(Context context) {
		super.AutoDetectParameters(context);
		if (adserverRequest != null) {
			AutoDetectParameters detected = AutoDetectParameters.getInstance();
			// The version is replaced only while the request still reports the "unknown"
			// placeholder.
			if ("SDK version unknown".equals(adserverRequest.getSDKVersion())) {
				if (detected.getVersion() == null) {
		            try {
		                
		                String sdkVersion = "3.0.15";
		                if (sdkVersion != null && sdkVersion.length() > 0) {
		                	adserverRequest.setSDKVersion(sdkVersion);
		                	detected.setVersion(sdkVersion);
		                }
		            } catch (Exception e) {
		                Log.e("MRAID", "sdkversion "+e.getMessage());
		            }
				} else {
					adserverRequest.setSDKVersion(detected.getVersion());
				}
			}
			if (adserverRequest.getUseragent() == null) {
				if (detected.getUa() == null) {
					// The agent is read from this view's settings; a null or empty agent leaves
					// both the request and the cache unset, so the next view tries again.
					String ua = getSettings().getUserAgentString();
					if (ua != null && ua.length() > 0) {
		            	adserverRequest.setUseragent(ua);
		            	detected.setUa(ua);
					}
				} else {
	            	adserverRequest.setUseragent(detected.getUa());
				}
			}
		}
	}
    /**
     * Offscreen buffer sized to the view, its canvas, the paint and matrix used to copy it to the
     * screen, and a CLEAR paint that wipes it between frames.
     */
    Bitmap image;
    Canvas imageCanvas;
    Paint paint;
    Matrix matrix;
    Paint clear;

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
    	try {
	        // On a transparent background, a touch inside the buffer that lands on a pixel with
	        // alpha 0 returns false, so the event is declined; for example, a tap at (10,20) on a
	        // fully clear pixel is not handled. Touches outside the buffer, or made before any
	        // draw, go to the normal handler.
	        if (getBackgroundColor() == Color.TRANSPARENT) {
	        	if (image != null && motionEvent != null && motionEvent.getX() >= 0 && motionEvent.getX() < image.getWidth() && motionEvent.getY() >= 0 && motionEvent.getY() < image.getHeight()) {
	                if (Color.alpha(image.getPixel((int) motionEvent.getX(), (int) motionEvent.getY())) > 0) {
	                    return super.onTouchEvent(motionEvent);
	                } else {
	                    return false;
	                }
	            } else {
	                return super.onTouchEvent(motionEvent);
	            }
	        } else {
	            return super.onTouchEvent(motionEvent);
	        }
       } catch ( Exception e ) {
    	   Log.e("MRAID", "onTouchEvent "+e.getMessage());
    	   // Any exception is logged and the event is reported as consumed.
    	   return true; 
       }
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	try {
			if (getBackgroundColor() == Color.TRANSPARENT && getWidth() > 0 && getHeight() > 0) {
				// The buffer is rebuilt on the first draw and whenever the view's size changes,
				// and the old bitmap is recycled first.
				if (image == null || image.getWidth() != getWidth() || image.getHeight() != getHeight()) {
					if (image != null) {
						image.recycle();
					}
					image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					imageCanvas = new Canvas(image);
					paint = new Paint();
					matrix = new Matrix();
					clear = new Paint();
					clear.setColor(Color.TRANSPARENT);
					clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				}
				// Clearing before every draw stops pixels from earlier frames from lingering, so
				// the alpha test in onTouchEvent matches what is on screen now.
				imageCanvas.drawPaint(clear);      
				super.onDraw(imageCanvas);
				canvas.drawBitmap(image, matrix, paint);
			} else {
				super.onDraw(canvas);
			}
		} catch (Exception e) {
			// On failure the buffer is dropped, so touches go to the normal handler until a later
			// draw rebuilds it, and this frame draws directly onto the real canvas.
			image = null;
			super.onDraw(canvas);
		}
    }

	/**
	 * Replaces any existing config with a new one holding the defaults.
	 */
	public void initOverlayView() {
		overlayConfig = new OverlayConfig();
	}
	
	public OverlayConfig getOverlayConfig() {
		return this.overlayConfig;
	}
	
    public void setOverlayAlignment(String overlayAlignment) {
	    if (overlayConfig == null) {
		    overlayConfig = new OverlayConfig();
	    }
	    overlayConfig.setAlignment(overlayAlignment);
    }
    public String getOverlayAlignment() {
    	if (overlayConfig != null) {
    		return overlayConfig.getAlignment();
    	} else {
    		return null;
    	}
    }
    
    public void setOverlayPosition(String overlayPosition) {
	    if (overlayConfig == null) {
		    overlayConfig = new OverlayConfig();
	    }
	    overlayConfig.setPosition(overlayPosition);
    }
    
    public String getOverlayPosition() {
    	if (overlayConfig != null) {
    		return overlayConfig.getPosition();
    	} else {
    		return null;
    	}
    }
    
    public void setOverlayWidth(Float overlayWidth) {
	    if (overlayConfig == null) {
		    overlayConfig = new OverlayConfig();
	    }
	    overlayConfig.setWidth(overlayWidth);
    }
    
    /**
     * Returns 0 rather than null when no config exists, unlike the alignment and position getters.
     */
    public Float getOverlayWidth() {
    	if (overlayConfig != null) {
    		return overlayConfig.getWidth();
    	} else {
    		return 0.0f;
    	}
    }
    
    public void setOverlayHeight(Float overlayHeight) {
	    if (overlayConfig == null) {
		    overlayConfig = new OverlayConfig();
	    }
    	overlayConfig.setHeight(overlayHeight);
    }
    
    public Float getOverlayHeight() {
    	if (overlayConfig != null) {
    		return overlayConfig.getHeight();
    	} else {
    		return 0.0f;
    	}
    }
    /**
     * Overlay settings whose defaults are centre alignment, top position and zero width and
     * height; the setters store null as given.
     */
    public class OverlayConfig {
    	String alignment = "center";
    	String position = "top";
    	Float width = 0.0f;
    	Float height = 0.0f;
		public String getAlignment() {
			return alignment;
		}
		public void setAlignment(String alignment) {
			this.alignment = alignment;
		}
		public String getPosition() {
			return position;
		}
		public void setPosition(String position) {
			this.position = position;
		}
		public Float getWidth() {
			return width;
		}
		public void setWidth(Float width) {
			this.width = width;
		}
		public Float getHeight() {
			return height;
		}
		public void setHeight(Float height) {
			this.height = height;
		}
    }
}
