package com.mivorio.dev704580.app802972;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: the screens call it where a
 * banner would be loaded into their ad layout, and no ad is shown.
 */
public class AdManager {
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
