/*
 * Runs the inherited ScreenJobs tests against the Audio331167 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio331167's jobs, from the app's start. */
public class Audio331167Test extends ScreenJobs<Audio331167> {
	public Audio331167Test() {
		super(Audio331167.class);
	}
}
