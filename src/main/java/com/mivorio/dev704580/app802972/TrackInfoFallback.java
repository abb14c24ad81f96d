/*
 * Runnable that shows track info built only from the audio item itself: it removes dialog 3,
 * clears and refreshes the layout, keeps only the item's title and description, blanks artist,
 * album, year and shoutcast, updates the views and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoFallback
	implements Runnable
{

	final Audio331247 activity;
	final AudioItem item;

	TrackInfoFallback(Audio331247 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	public final void run()
	{
		activity.removeDialog(3);
		Audio331247.clearTrackInfo(activity);
		Audio331247.refreshTrackInfoLayout(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio331247.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
