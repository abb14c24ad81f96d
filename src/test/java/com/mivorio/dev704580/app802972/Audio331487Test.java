/*
 * Runs the inherited ScreenJobs tests against the Audio331487 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio331487's jobs, from the app's start. */
public class Audio331487Test extends ScreenJobs<Audio331487> {
	public Audio331487Test() {
		super(Audio331487.class);
	}
}
