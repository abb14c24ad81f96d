/*
 * Static helpers that resolve a context's theme attributes into resource ids or ARGB colours, wrap
 * a context in a theme and dim a colour.
 */
package com.mivorio.dev704580.app802972;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a screen's theme. */
public class ThemeUtils {
	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour a theme attribute resolves to. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A reference is loaded through the resources, and a literal colour is read from data; an
		// unset attribute leaves data at 0, which gives transparent black.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	/** The colour of text and controls in this theme. */
	public static int getTextColor(Context themedContext) {
		return getAttrColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** The colour of controls that are off: the active colour, half transparent. */
	public static int getDimmedColor(Context themedContext, int activeColor) {
		// The alpha is halved by integer division, so 255 becomes 127 and 1 becomes 0; the RGB
		// channels stay unchanged.
		return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor),
				Color.blue(activeColor));
	}
}
