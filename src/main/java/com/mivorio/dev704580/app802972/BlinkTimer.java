/*
 * Repeats a task every 500 ms on the thread whose Looper made the Handler, by posting the next
 * tick after each run.
 */
package com.mivorio.dev704580.app802972;

import android.os.Handler;

/** Runs a task every half second on the main thread from start() until stop(), to make a view blink. */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;

	public BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		// Removing a pending tick first keeps a second start from running two chains at double the
		// rate.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
