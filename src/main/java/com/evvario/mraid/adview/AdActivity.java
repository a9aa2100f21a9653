package com.evvario.mraid.adview;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

public class AdActivity extends Activity {

	/**
	 * Holds the most recently created activity; it is null until the first onCreate.
	 */
	private static AdActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
        super.onCreate(savedInstanceState);  
        // Set before setContentView so the theme applies to the expanded frame.
        this.setTheme(16973834);
        ViewGroup v = AdViewCore.getExpandedFrame();
        if(v==null) {
            Log.e("MRAID", "Couldn't attach ad parent to expand activity");
            return;
        }
        // The view id comes from the intent extra, defaulting to 1, and the cast requires that
        // view to be an AdView.
        AdView a = (AdView)v.findViewById(getIntent().getIntExtra("AdViewID", 1));
        a.setContext(this);
        this.setContentView(v);
	}

	public static Activity getAdActivityInstance()
	{
		return instance;
	}
}
