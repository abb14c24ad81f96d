/*
 * Exposes the application's label resource id and turns a resource id into its text. Every other
 * getter returns exactly what getAppNameResId returns, so any of them can stand for another.
 * Callers first get the id from one of them and then pass it to getAppName to get the string.
 */
package com.mivorio.dev704580.app802972;

import android.content.Context;

/** The app's name, for the text a screen shares. */
public class AppInfo {
	public static int getAppNameResId(Context context) {
		// labelRes is the manifest label's resource id; it is 0 when no label resource is set, and
		// getString cannot resolve 0.
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId) {
		// The id is resolved against this context's current resources, so the text follows the
		// active locale.
		return context.getString(nameResId);
	}

	/** The app's name resource, for getAppName; the screens keep it in a field named as a colour. */
	public static int getAccentColor(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName, as the screens that call it the app's id read it. */
	public static int getAppId(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName, as the screens that keep it as a fallback read it. */
	public static int getFallbackColor(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName, as the screens that call it the name's id read it. */
	public static int getAppNameId(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName; the screens keep it in a field named as a colour. */
	public static int getThemeColor(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName, as the screens that call it an index read it. */
	public static int getIndex(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName, as the screens that call it an index read it. */
	public static int getAppIndex(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName, as the screens that call it an index read it. */
	public static int getNameIndex(Context context) {
		return getAppNameResId(context);
	}

	/** The app's name resource, for getAppName, as the screens that call it the app's id read it. */
	public static int getId(Context context) {
		return getAppNameResId(context);
	}
}
