/*
 * An immutable address, title, description and kind identify a track. The tag fields are mutable
 * and are not parcelled, since writeToParcel sends only the four identity fields.
 */
package com.mivorio.dev704580.app802972;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {
	/** The kinds named in a screen's track_types array. */
	public enum Type {
		/** A file bundled in the app's assets. */
		ASSET,
		/** A file at an address. */
		REMOTE,
		/** A live stream at an address. */
		STREAM,
		/** A playlist at an address, replaced by its entries when the playlist is expanded. */
		PLAYLIST;

		/**
		 * Only STREAM; AudioListActivity asks the server for status for these tracks instead of
		 * reading tags.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	/** Tags of the track, when known. */
	public String artist, album, year;

	/**
	 * empty() always returns this one instance.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are no track, or the same track. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == null ? b == null : a.matches(b);
	}

	/** True for an item of the same track. */
	public boolean matches(AudioItem other) {
		// Title and description are ignored, and the same address with a different kind is a
		// different track.
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** True for a track at an address, which can be shared. */
	public boolean isRemote() {
		// True for REMOTE, STREAM and PLAYLIST.
		return type != Type.ASSET;
	}

	/** True for a file at an address, which can be cached. */
	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The kind is written by its name, and the order of these writes must match
		// createFromParcel's reads.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// An unknown kind name makes valueOf throw; the tag fields of the result are unset.
			return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/** The track's genre tag, when known. */
	public String genre;

	/** The composer tag of the track, when known. */
	public String composer;

	/** Further details of the track, shown after its album and artist, when known. */
	public String details;
}
