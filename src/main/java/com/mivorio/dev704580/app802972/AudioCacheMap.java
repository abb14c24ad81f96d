/*
 * Every read or write of a record goes through an access-ordered map, so each lookup or setter
 * makes that track the most recent. An insert past the limit drops the oldest record and deletes
 * its file. Setters make a missing record on demand and tell statusListener the state. Because
 * save and load keep the order, recency survives a round trip; public methods lock the map object.
 */
package com.mivorio.dev704580.app802972;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of tracks by address, kept to a number of records: past it, the record used
 * least recently goes and its file is deleted. The files are in one cache folder on external
 * storage; the records are saved to and loaded from a JSON file in the app's files.
 */
public class AudioCacheMap {
	/** Hears of the deletion of a file whose record the map dropped. */
	public interface DeleteCallback {
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	/** A map that keeps nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told of each file deleted by eviction; null means no one is told.
	 */
	public DeleteCallback deleteCallback;
	/**
	 * Told on every setter call, even when the state did not change; null means no one.
	 */
	public StatusListener statusListener;
	/**
	 * Keyed by the track's address and guarded by this object's lock.
	 */
	private final Map<String, CacheItem> items;

	/**
	 * maxSize is the most records kept; with 0, as EMPTY uses, each record is dropped as soon as
	 * it is added.
	 */
	public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// In access order, so the eldest record is the one used least recently.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insert. With maxSize 2, adding C after A and B makes the size 3,
				// so A, the least recently used, is dropped and its file deleted.
				if (size() <= maxSize) {
					return false;
				}
				File file = new File(getDirectory(), eldest.getValue().fileName);
				// A record with no file name is dropped without touching the folder, and the
				// callback only hears of files that existed.
				if (!eldest.getValue().fileName.isEmpty() && file.exists()) {
					boolean deleted = file.delete();
					if (AudioCacheMap.this.deleteCallback != null) {
						AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), file.getPath(), deleted);
					}
				}
				return true;
			}
		};
	}

	/** The cache folder: the app's cache folder on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev704580.app802972/cache/audio").getPath();
	}

	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	/** The record of fromUri, or an empty one when the map has none. */
	public synchronized CacheItem getItem(String fromUri) {
		// get counts as a use, so getStatus, isCached and getFileName also make the track the most
		// recent.
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	public synchronized String getFileName(String fromUri) {
		return getItem(fromUri).fileName;
	}

	/**
	 * The path of a file in the cache folder, named by the address of its record or, as the
	 * screens pass it, by the file name a record holds; empty when the record has no file yet.
	 */
	public synchronized String getFilePath(String key) {
		// A key with a record gives that record's file name; any other key is taken as the name
		// itself. With a record holding "song.mp3", both its address and "song.mp3" give song.mp3
		// in the cache folder.
		String fileName = items.containsKey(key) ? getFileName(key) : key;
		return (fileName == null) || fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
	}

	/** A name for fromUri's file that no other record and no file in the folder has yet. */
	public synchronized String createFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		// Characters other than letters, digits, underscore, dot and dash become underscores, and
		// a missing or empty last segment becomes "audio".
		name = (name == null) || name.isEmpty() ? "audio" : name.replaceAll("[^\\w.-]", "_");
		String fileName = name;
		// For a last segment "my song.mp3" the names tried are "my_song.mp3", then
		// "2_my_song.mp3", "3_my_song.mp3" and so on, until isTaken is false.
		for (int n = 2; isTaken(fromUri, fileName); n++) {
			fileName = n + "_" + name;
		}
		return fileName;
	}

	private boolean isTaken(String fromUri, String fileName) {
		// A file already in the folder counts as taken even when it belongs to fromUri's own
		// record.
		if (new File(getDirectory(), fileName).exists()) {
			return true;
		}
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(fromUri) && entry.getValue().fileName.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/** fromUri's record, made when the map has none. */
	private CacheItem record(String fromUri) {
		// Uses get rather than containsKey, so an existing record also becomes the most recent;
		// adding a new one may evict the oldest.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void changed(String fromUri, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, item.state);
		}
	}

	public synchronized void setFileName(String fromUri, String fileName) {
		CacheItem item = record(fromUri);
		item.fileName = fileName;
		changed(fromUri, item);
	}

	public synchronized void setCached(String fromUri, boolean cached) {
		CacheItem item = record(fromUri);
		item.downloaded = cached;
		changed(fromUri, item);
	}

	public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
		CacheItem item = record(fromUri);
		item.state = status;
		changed(fromUri, item);
	}

	/** Keeps fromUri's playback position. */
	public synchronized void setProgress(String fromUri, int progress) {
		CacheItem item = record(fromUri);
		item.progress = progress;
		changed(fromUri, item);
	}

	public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
		CacheItem item = record(fromUri);
		item.progress = progress;
		item.state = status;
		changed(fromUri, item);
	}

	/** Takes in the records of other; where both have one for a track, other's is kept. */
	public void merge(AudioCacheMap other) {
		// Copies other's records under other's lock, then adds them under this lock, so the two
		// locks are never held together. Adding past the limit evicts records and deletes their
		// files.
		Map<String, CacheItem> records;
		synchronized (other) {
			records = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(records);
		}
	}

	/** Reads a map saved by save from the app's file of that name. */
	public static AudioCacheMap load(Context context, String fileName) throws IOException {
		// The new map has the default limit and no callback, so a file with more records than that
		// evicts the oldest as they are read and deletes their files.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			JSONArray records = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = record.getString("fileName");
				item.downloaded = record.getBoolean("downloaded");
				item.state = CacheItem.CacheState.valueOf(record.getString("state"));
				item.progress = record.getInt("progress");
				map.items.put(record.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			// Bad JSON, a missing key or an unknown state name all surface as IOException, as does
			// a missing file from openFileInput.
			throw new IOException("Unreadable cache file " + fileName, e);
		}
		return map;
	}

	/** Writes the records, least recently used first, to the app's file of that name. */
	public synchronized void save(Context context, String fileName) throws IOException {
		JSONArray records = new JSONArray();
		try {
			// Iteration follows access order, so the least recently used record is written first
			// and load rebuilds the same order.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				records.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
						.put("downloaded", item.downloaded).put("state", item.state.name())
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(records.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
