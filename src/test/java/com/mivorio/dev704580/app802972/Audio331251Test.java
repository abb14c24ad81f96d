package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Audio331251's jobs, from the app's start. */
public class Audio331251Test extends ScreenJobs<Audio331251> {
	public Audio331251Test() {
		super(Audio331251.class);
	}


	private static String text(Dialog dialog, int viewId) {
		return ((TextView)dialog.findViewById(viewId)).getText().toString();
	}

	/** This screen's dialog shows a bundled track's title and description and leaves out its tags. */
	@Override
	@Test
	@Config(qualifiers = "mcc001")
	public void showsTrackInfoOfABundledTrackAndOfALiveStream() {
		open(null);
		contextAction("trackInfo", 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("First track", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A short bundled tone", text(dialog, R.id.description_text));
		screen.removeDialog(2);

		contextAction("trackInfo", 1);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(text(dialog, R.id.title_text).startsWith("Live radio"));
		String status = text(dialog, R.id.shoutcast_text);
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
	}
}
