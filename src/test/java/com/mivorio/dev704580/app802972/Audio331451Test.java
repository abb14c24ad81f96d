package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Audio331451's jobs, from the app's start. */
public class Audio331451Test extends ScreenJobs<Audio331451> {
	public Audio331451Test() {
		super(Audio331451.class);
	}


	/** This screen shows a bundled track's title and description, and no tags. */
	@Override
	@Test
	@Config(qualifiers = "mcc001")
	public void showsTrackInfoOfABundledTrackAndOfALiveStream() {
		open(null);

		contextAction("trackInfo", 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("First track", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short bundled tone", ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		screen.removeDialog(2);

		contextAction("trackInfo", 1);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live radio"));
		String status = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
	}
}
