/*
 * Gives every audio screen the same lifecycle: onCreate calls the layout hook, then configures or
 * hides the action bar and schedules onDelayedAdLoad, onPostCreate hands the theme's dark primary
 * colour to onToolbarSwatchReady, and onDestroy cancels the pending ad load. Up relaunches the
 * app's launch screen when isParentReachable() allows it.
 */
package com.mivorio.dev704580.app802972;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the audio screens: sets the screen's content through the setContentView() hook, its
 * toolbar (the action bar) with title and colours, Up to the first screen, and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	private final Handler adHandler = new Handler();
	/**
	 * One Runnable instance is kept so that onDestroy can remove exactly the callback that
	 * onCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Tells whether the first screen lists a screen, so that Up can return to it. */
	public static class ReachabilityChecker {
		public boolean isReachable(MivorioActivity activity, String style) {
			// True when the screen's own class name is one of the names from
			// getParentClassNamesArray().
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract boolean isParentReachable();

	/** The classes that the first screen lists. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** The toolbar's colours are known; -1 for a colour that the screen is to work out itself. */
	protected abstract void onToolbarSwatchReady(int primaryDarkColor, int controlsColor);

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar() returns null when the theme supplies no action bar; the toolbar
		// setup is then skipped.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// The Handler was created on the main thread, so onDelayedAdLoad runs there about 1000 ms
		// after onCreate unless onDestroy removes it first.
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/** The screen has set up its views: the toolbar's colours are handed to it. */
	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark), -1);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** Called a moment after the screen is created, when its ad is to be loaded. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Adds a row's download and player entries, groups 11 to 19 as the audio screens'
	 * onContextItemSelected handle them; the item id carries the row's index.
	 */
	protected void addTrackActions(ContextMenu menu, int index, AudioItem item) {
		if (item == null) {
			return;
		}
		// Example: a row at index 3 whose item is not downloadable gets only groups 14 to 17, each
		// with item id 3.
		if (item.isDownloadable()) {
			menu.add(11, index, 0, R.string.audio_context_menu_cache_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_cache);
			menu.add(13, index, 0, R.string.audio_context_menu_stop_caching);
			menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
			menu.add(19, index, 0, R.string.audio_context_menu_delete_file);
		}
		menu.add(14, index, 0, R.string.audio_context_menu_go_and_play);
		menu.add(15, index, 0, R.string.play);
		menu.add(16, index, 0, R.string.pause);
		menu.add(17, index, 0, R.string.stop);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// FLAG_ACTIVITY_CLEAR_TOP reuses the launch screen if it is already in the task and
			// closes the screens above it; finish() also closes this one.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
