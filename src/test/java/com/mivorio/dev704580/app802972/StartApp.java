package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its first screen, prints what it shows and opens the first entry. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void firstScreenListsAndOpensTheScreens() {
		Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		System.out.println("== " + activity.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
		assertEquals(classes.length, list.getCount());
		assertEquals(activity.getString(R.string.Audio331237_activity_title), list.getItemAtPosition(4));

		shadowOf(list).performItemClick(4);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(classes[4], started.getComponent().getClassName());
	}
}
