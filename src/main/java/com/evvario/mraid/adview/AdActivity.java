/*
 * Full-screen activity that shows an expanded ad. It takes the frame held by AdViewCore, points
 * the AdView inside it at this activity as its context, and makes the frame its content. The most
 * recently created instance is kept in a static field for getAdActivityInstance.
 */
package com.evvario.mraid.adview;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

public class AdActivity extends Activity {

	private static AdActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Recorded before anything else, so the instance is set even when no frame is available
		// and the activity stays empty.
		instance = this;
        super.onCreate(savedInstanceState);  
        this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewGroup expandedFrame = AdViewCore.getExpandedFrame();
        if(expandedFrame==null) {
            Log.e("MRAID", "Couldn't attach ad parent to expand activity");
            return;
        }
        // The view id comes from the intent extra, defaulting to 1, and that view must be an
        // AdView.
        AdView adView = expandedFrame.findViewById(getIntent().getIntExtra("AdViewID", 1));
        adView.setContext(this);
        this.setContentView(expandedFrame);
	}

	public static Activity getAdActivityInstance()
	{
		return instance;
	}
}
