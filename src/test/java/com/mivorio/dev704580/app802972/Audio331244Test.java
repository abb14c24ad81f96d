/*
 * Runs the inherited ScreenJobs tests on Audio331244 and overrides the bundled-track info test so
 * that it tags the first track's title beforehand.
 */
package com.mivorio.dev704580.app802972;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Audio331244's jobs, from the app's start. */
public class Audio331244Test extends ScreenJobs<Audio331244> {
	public Audio331244Test() {
		super(Audio331244.class);
	}

	/** This screen titles a tagged track by its title tag, so the bundled track gets one. */
	@Override
	@Test
	@Config(qualifiers = "mcc001")
	public void showsTrackInfoOfABundledTrackAndOfALiveStream() throws Exception {
		// The tag is registered before the inherited steps run, so the lookup can find it.
		tagFirstTrack(MediaMetadataRetriever.METADATA_KEY_TITLE, "First track");
		super.showsTrackInfoOfABundledTrackAndOfALiveStream();
	}
}
