/*
 * Runs the inherited ScreenJobs tests on Audio331466 without the tag sections, and adds a test
 * that a track-info lookup changes the text the share action sends.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Audio331466's jobs, from the app's start. */
public class Audio331466Test extends ScreenJobs<Audio331466> {
	public Audio331466Test() {
		super(Audio331466.class);
	}

	/** This screen's dialog shows a bundled track's title and description and leaves out its tags. */
	@Override
	protected boolean showsTags() {
		return false;
	}

	/** The tags that the lookup reads go to the track, whose shared text then names them. */
	@Test
	@Config(qualifiers = "mcc001")
	public void sharedTextNamesTheTagsThatTheLookupRead() throws Exception {
		tagFirstTrack(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band", MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Album", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open(null);
		// The order matters, because the lookup stores the tags on the track before sharing reads
		// them.
		contextAction("trackInfo", 0);
		contextAction("share", 0);
		// The tags follow the title as "(artist, album, year)", and the result is then placed in
		// the listening_to string.
		assertEquals(app.getString(R.string.listening_to, "First track (Band, Album, 1999)"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
