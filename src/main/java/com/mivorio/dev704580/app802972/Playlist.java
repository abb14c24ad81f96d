/*
 * Holds an ordered track list with a current index and moves through it by the shuffle and repeat
 * rules in next(), previous() and shuffle(). PlaylistBuilder fills its own inherited track list
 * from resource arrays, expanding remote M3U lists, and build() copies its header fields into a
 * fresh Playlist by reflection. PlaylistLoader converts a playlist to and from JSON in the app's
 * private files and tracks its progress in a volatile state. Screens and the player share these
 * objects, and checkConsistency() enforces that they do so on the main thread.
 */
package com.mivorio.dev704580.app802972;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its shuffle and repeat modes. PlaylistBuilder makes one from a
 * screen's four track arrays; PlaylistLoader saves one to a JSON file in the app's files and
 * loads it again.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistKind { AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETION }

	public String id;
	public String title;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Asset folder that the bundled tracks' paths are relative to; none when null or empty. */
	public String folder;
	public PlaylistKind kind;
	/** Class name of the screen that shows this playlist: the player's notification opens it. */
	public String ownerClassName;
	/** What the player is doing with this playlist, for the screens' rows and buttons. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	// Header fields that the managers carry over from a playlist to its expansion.
	public String description, author, imageUrl, link, category, album, artist, genre, year, createdAt,
			descriptionSource, titleSource, typeSource, mediaSource, descriptions, titles, files, types,
			trackTypes, extra, extras, fallbackStreamUrl, fileName, folderPath, host, idCounter, items,
			itemsAreRemote, mimeType, path, playlistIdSuffix, prefix, remoteHostname, repeat, shuffle,
			skipIndices, sortOrder, sourcePlaylistImageUrl, startIndex, timestamp, version, baseName;

	/**
	 * Package-private so the builder and the loader fill it directly; being final, it is skipped
	 * by build()'s field copy, which adds the tracks separately.
	 */
	final List<AudioItem> tracks = new ArrayList<>();
	/**
	 * Not checked against the list: setCurrentIndex accepts any value and getCurrentItem() then
	 * returns null. Being private, it is not copied by build(), so a built playlist starts at 0.
	 */
	private int currentIndex;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public int size() {
		return tracks.size();
	}

	public AudioItem getItem(int index) {
		return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** The current track, or null when the current index is not a track's. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** Index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return tracks.indexOf(item);
	}

	/** Index of the first track at this address, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// Compares with equals, so when an address appears twice the first match wins.
			if (tracks.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the track that plays after the current one and returns false when there is none.
	 * At a track's completion ONE_TRACK plays it again; past the last track ALL_TRACKS starts
	 * over, in a new order in SHUFFLE mode, and OFF ends.
	 */
	public boolean next(AdvanceReason reason) {
		if (tracks.isEmpty()) {
			return false;
		}
		// Only a completion repeats the track; a MANUAL skip moves on even in ONE_TRACK.
		if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		if (currentIndex + 1 < tracks.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		// Example: three tracks, index 2, ALL_TRACKS and SHUFFLE: the list is reordered, then
		// index 0 is chosen, so play resumes from the new order's first track rather than the one
		// just played.
		if (playlistMode == PlaylistMode.SHUFFLE) {
			shuffle();
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the track before the current one (before the first, the last with ALL_TRACKS). */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		// At index 0 with OFF or ONE_TRACK nothing moves and false is returned; ALL_TRACKS wraps,
		// so 5 tracks go to index 4.
		if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
			currentIndex = tracks.size() - 1;
			return true;
		}
		return false;
	}

	/** Puts the tracks in a random order; the current track stays the current one. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(tracks);
		if (current != null) {
			// The current item is looked up again after the reorder so the index follows it; with
			// no current item the index is left as it was.
			currentIndex = tracks.indexOf(current);
		}
	}

	/** True when the other playlist holds the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// List.equals compares element by element with AudioItem.equals, so order and length both
		// count.
		return other != null && tracks.equals(other.tracks);
	}

	/** True for this very playlist object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The screens and the player share their playlists on the main thread only. */
	public static void checkConsistency() {
		// Compares loopers rather than threads: a call from any thread but the main one throws.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("A playlist is changed off the main thread");
		}
	}

	/** True for another copy of the same playlist, such as the one a manager loaded or expanded. */
	public boolean isSameAs(Playlist other) {
		// Two playlists without an id never match, not even one object with itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** True when a screen's track types name a playlist that can be expanded into its entries. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array; valueOf throws IllegalArgumentException for a type name that
		// is not a Type constant.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes a playlist from the four track arrays, replacing each track of type PLAYLIST by the
	 * entries of the M3U list at its address. The header fields set on the builder go to the
	 * playlist it builds.
	 */
	public static class PlaylistBuilder extends Playlist {
		public String catalogUrl, appUrl;
		/**
		 * Volatile because cancel() and the is-methods may run on a different thread from the one
		 * in addTracks.
		 */
		private volatile boolean started, running, cancelled, failed;

		public PlaylistBuilder(String id, String title) {
			super(id, title);
		}

		/** A builder for a screen's own playlist, titled as the screen. */
		public PlaylistBuilder(Activity activity) {
			super(null, String.valueOf(activity.getTitle()));
		}

		/** Adds the tracks of a screen's four track arrays. */
		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started stays true once set, so isPending() turns false on the first call even if
			// nothing ends up added.
			started = true;
			running = true;
			try {
				// The four arrays are read at the same index, so titles, descriptions and types
				// need at least files.length entries; cancel is checked before each track.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
					if (type == AudioItem.Type.PLAYLIST) {
						addEntries(files[i], descriptions[i]);
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				// A list that cannot be read keeps the tracks added so far but makes build()
				// return null; an unknown type name is not caught and propagates.
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** Reads an M3U list: each address line is a track, titled by the #EXTINF line before it. */
		private void addEntries(String address, String description) throws IOException {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					new URL(address).openStream(), StandardCharsets.UTF_8))) {
				String title = null;
				// Cancel is also checked between lines, so a long list stops early.
				for (String line; (line = reader.readLine()) != null && !cancelled; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Everything after the first comma is the title: "#EXTINF:123,Song" gives
						// "Song"; without a comma indexOf is -1 and the whole line is taken.
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						tracks.add(new AudioItem(line, title != null ? title : line, description, AudioItem.Type.REMOTE));
						title = null;
					}
				}
			}
		}

		/** The playlist, or null when the builder was cancelled or a list could not be read. */
		public Playlist build() {
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(id, title);
			try {
				// Copies every non-static, non-final, non-private field declared by Playlist from
				// the builder, so id, title, modes, folder, kind, owner, player state and the
				// header strings carry over.
				for (Field field : Playlist.class.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !Modifier.isPrivate(modifiers)) {
						field.set(playlist, field.get(this));
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			// The new playlist gets the same AudioItem objects in a list of its own.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Not started on its tracks yet. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/** Saves a playlist to a JSON file in the app's files, and loads it again with the file's time. */
	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		/** When the loaded file was last written, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			// openFileInput reads from the app's private files; a missing file throws
			// FileNotFoundException, an IOException, which sets FAILED.
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads to the end of the stream into memory, then decodes the whole as UTF-8
				// before parsing.
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				// timestamp is set before parsing, so it holds the file's time even when the JSON
				// then fails.
				timestamp = context.getFileStreamPath(fileName).lastModified();
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				finish();
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from valueOf on an unknown mode or track type
				// name.
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + fileName, e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
				finish();
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/** The loaded playlist. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		private void finish() {
			// A cancel from another thread while running is kept.
			if (state == State.RUNNING) {
				state = State.FINISHED;
			}
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name()));
			}
			// org.json drops a key whose value is null, so null fields are not written, and
			// optString with a null default reads them back as null.
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("folder", playlist.folder).put("description", playlist.description)
					.put("ownerClassName", playlist.ownerClassName)
					.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// id, both modes, tracks and each track's uri and type are required: a missing one
			// throws JSONException, which load() reports as FAILED.
			Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null));
			playlist.folder = json.optString("folder", null);
			playlist.description = json.optString("description", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				playlist.tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), AudioItem.Type.valueOf(track.getString("type"))));
			}
			return playlist;
		}
	}
}
