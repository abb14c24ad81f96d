/*
 * Walks the app from Activity000's list into Audio331237 and checks that tapping its first row
 * makes AudioService play the first track. Robolectric does not start services for bindService or
 * startService. The test therefore builds both services itself and registers their binders for the
 * intents the screens bind with. It also hands started-service intents to the player by hand. The
 * main looper then advances one second so playback starts and the screen's labels update, and
 * printed lines show what each screen lists.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app from its first screen and prints what it shows, then opens Audio331237 from it
 * and plays its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void firstScreenOpensAScreenThatPlaysItsFirstTrack() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's stand-in for the device's decoder: every track lasts 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The intent must equal the one the screen binds with, with this action and component, or
		// bindService gets no binder back and the screen never reaches the player.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));

		// setup() takes the activity through create, start and resume, and its list view is the
		// first child of the content frame.
		Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView)((ViewGroup)start.findViewById(android.R.id.content)).getChildAt(0);
		String[] classes = start.getResources().getStringArray(R.array.activity_000_classes);
		System.out.println("== " + start.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
		assertEquals(classes.length, list.getCount());
		// The position comes from the class-name array, and the title assertion below confirms
		// that the list rows follow that array's order.
		int position = java.util.Arrays.asList(classes).indexOf(Audio331237.class.getName());
		assertEquals(start.getString(R.string.Audio331237_activity_title), list.getItemAtPosition(position));

		// A click only records the intent it would start, so the next screen is built from that
		// intent.
		shadowOf(list).performItemClick(position);
		Intent opened = shadowOf(start).getNextStartedActivity();
		assertEquals(Audio331237.class.getName(), opened.getComponent().getClassName());

		Audio331237 screen = Robolectric.buildActivity(Audio331237.class, opened).setup().get();
		RecyclerView rows = (RecyclerView)screen.findViewById(R.id.recycler);
		System.out.println("== " + screen.getTitle());
		// getChildCount counts only rows attached after layout, so only the rows on screen are
		// printed.
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println(((TextView)rows.getChildAt(i).findViewById(android.R.id.text1)).getText());
		}
		rows.getChildAt(0).performClick();
		// The screen asks the player by intent; Android would deliver it to the running service.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
			if (sent.getComponent().getClassName().equals(AudioService.class.getName())) {
				// Flags 0 and start id 1 stand for a first, plain start.
				player.onStartCommand(sent, 0, 1);
			}
		}
		// One simulated second is less than the three-second track, so playback must still be
		// running when it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		TextView title = (TextView)screen.findViewById(R.id.track_title);
		System.out.println("playing: " + title.getText() + " "
				+ ((TextView)screen.findViewById(R.id.time_current)).getText() + " / "
				+ ((TextView)screen.findViewById(R.id.time_total)).getText());
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("First track", title.getText().toString());
	}
}
