package com.mivorio.dev704580.app802972;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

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
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
				asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "First track");
		asset.close();
		super.showsTrackInfoOfABundledTrackAndOfALiveStream();
	}
}
