/*
 * Runs the inherited ScreenJobs tests against the Audio331473 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio331473's jobs, from the app's start. */
public class Audio331473Test extends ScreenJobs<Audio331473> {
	public Audio331473Test() {
		super(Audio331473.class);
	}
}
