/*
 * Handles each request on a worker thread: picks the shared sound folder for the requested type,
 * creates a media-store entry for the track, copies the track's bytes into it from the app's
 * assets or its address, then sets that entry as the system default and reads the setting back to
 * confirm. Any failure along the way gives the ERROR broadcast; neither broadcast carries extras.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: registers a copy in the media store,
 * in the shared folder for that kind of sound, and makes it the system's default, then
 * broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev704580.app802972.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** One of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		boolean set;
		try {
			set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		} catch (IOException | RuntimeException e) {
			// RuntimeExceptions are caught as well, so a missing item extra or a failure while
			// writing system settings also ends in ERROR; a missing type extra means
			// TYPE_RINGTONE.
			set = false;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
	}

	/** True when the system's default sound of the type is the track afterwards. */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm uses the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the address's last segment, so "sounds/bell.mp3" gives "bell.mp3", and
		// its extension drives the guessed MIME type.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From Android 10 (Q) the media store places the file by RELATIVE_PATH; before that it
		// needs an absolute DATA path, whose folder is created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
		} else {
			File shared = Environment.getExternalStoragePublicDirectory(directory);
			shared.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(shared, name).getPath());
		}
		ContentResolver resolver = getContentResolver();
		Uri uri;
		// The source is opened before the media row is inserted, so a track that cannot be opened
		// leaves no entry behind.
		try (InputStream in = item.type == AudioItem.Type.ASSET
				? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream()) {
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				return false;
			}
			try (OutputStream out = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// Reading the default back confirms the system kept the new value.
		return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}
}
