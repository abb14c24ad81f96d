package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio331466's jobs, from the app's start. */
public class Audio331466Test extends ScreenJobs<Audio331466> {
	public Audio331466Test() {
		super(Audio331466.class);
	}


	/**
	 * This screen shows a bundled track's title and description; the tags it reads go to the
	 * track, whose shared text then names them.
	 */
	@Override
	@Test
	@Config(qualifiers = "mcc001")
	public void showsTrackInfoOfABundledTrackAndOfALiveStream() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("track1.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		asset.close();
		open(null);

		contextAction("trackInfo", 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("First track", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A short bundled tone", ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		screen.removeDialog(2);
		contextAction("share", 0);
		assertEquals(app.getString(R.string.listening_to, "First track (Band, Album, 1999)"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		contextAction("trackInfo", 1);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Live radio"));
		String status = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
	}
}
