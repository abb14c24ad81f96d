/*
 * Runs SetRingtoneService the way a screen's intent would and records the local broadcasts it
 * sends back. setUp registers one receiver for the two result actions, and it writes into a list
 * that all runs share. run clears that list and calls onHandleIntent directly, so the work
 * finishes before the call returns. It then idles the main looper so the broadcasts are delivered,
 * and returns a copy of them. The success test reads the MediaStore row and the bytes behind each
 * new default sound, and the failure test checks that no default was set.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SetRingtoneService run as the screens start it, for each kind of sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Action and extra names are this prefix plus a suffix, and they must match the service's
	 * names exactly, or the extras are not found and no broadcast is caught.
	 */
	private static final String PREFIX = "com.mivorio.dev704580.app802972.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// Only these two actions are recorded, so each run's result is one or more of RINGTONE_SET
		// and ERROR, in the order they were sent.
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** Runs a screen's request to the service and returns the broadcasts it sent. */
	private List<String> run(String file, int type) {
		// The list is shared across calls, and the loop in the first test runs three times, so
		// earlier results must not leak into this one.
		broadcasts.clear();
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Track", "A track", AudioItem.Type.ASSET))
				.putExtra(PREFIX + "AUDIO_FOLDER", "")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Calling onHandleIntent on the test thread skips the service's worker thread, so the copy
		// and the settings write are done when this returns.
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
		// this idle the list would still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
		// A copy is returned because the next run clears the shared list.
		return new ArrayList<>(broadcasts);
	}

	private byte[] asset(String name) throws IOException {
		try (InputStream in = context.getAssets().open(name)) {
			return read(in);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at end of stream, which ends the loop; a zero-length read would also end
		// it.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	@Test
	public void setsABundledTrackAsEachSound() throws IOException {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		ContentResolver resolver = context.getContentResolver();
		// The three arrays are parallel, so index i pairs a type with the folder and the
		// MediaStore flag expected for it, for example TYPE_ALARM with DIRECTORY_ALARMS and
		// IS_ALARM.
		for (int i = 0; i < types.length; i++) {
			assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), run("track2.wav", types[i]));
			// The service must have stored a default URI for this type, because the query below
			// opens the row at that URI.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
					MediaStore.MediaColumns.TITLE, flags[i]}, null, null, null)) {
				assertTrue(row.moveToFirst());
				// RELATIVE_PATH carries a trailing slash, so a ringtone is expected under
				// "Ringtones/".
				assertEquals(directories[i] + "/", row.getString(0));
				assertEquals("Track", row.getString(1));
				// The flag column is 1 only for the type the request named, and it is read as the
				// third projected column.
				assertEquals(1, row.getInt(2));
			}
			try (InputStream in = resolver.openInputStream(sound)) {
				// The stored file must match the bundled asset byte for byte, which shows the
				// whole file was copied.
				assertArrayEquals(asset("track2.wav"), read(in));
			}
		}
	}

	@Test
	public void reportsErrorForATrackItCannotCopy() {
		// The asset is absent, so the copy fails and the service sends ERROR alone, with no
		// RINGTONE_SET.
		assertEquals(Arrays.asList(PREFIX + "ERROR"), run("missing.wav", RingtoneManager.TYPE_RINGTONE));
		// No default ringtone exists after a failed copy, so the test environment starts without
		// one and the service writes none.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
