/*
 * Delivers one track's tag-lookup result to an Audio331247 screen by writing straight into its
 * track-info fields after its own clear step. It then updates the views, marks the info as shown,
 * relays out and opens dialog 2, in that order.
 */
package com.mivorio.dev704580.app802972;

/**
 * Fills the track-info fields from the result, or with blanks when it is null, then shows dialog
 * 2.
 */
final class Audio331247TrackInfoCallback
	implements TrackInfoListener
{

	final Audio331247 activity;
	final AudioItem item;

	Audio331247TrackInfoCallback(Audio331247 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Closes dialog 3 before showing dialog 2.
		activity.removeDialog(3);
		// Cleared first so nothing from the previous track remains in fields not set below.
		Audio331247.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving nulls in them.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blank whatever the result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio331247.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Relayout happens after the fields are set and the views updated, unlike
		// TrackInfoFallback.
		Audio331247.refreshTrackInfoLayout(activity);
		activity.showDialog(2);
	}
}
