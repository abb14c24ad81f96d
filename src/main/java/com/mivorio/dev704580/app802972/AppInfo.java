package com.mivorio.dev704580.app802972;

import android.content.Context;

/** The app's name, for the text a screen shares. */
public class AppInfo {
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
