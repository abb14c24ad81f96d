/*
 * Runs the inherited ScreenJobs tests against the Audio331476 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio331476's jobs, from the app's start. */
public class Audio331476Test extends ScreenJobs<Audio331476> {
	public Audio331476Test() {
		super(Audio331476.class);
	}
}
