/*
 * Runs the inherited ScreenJobs tests against the Audio331492 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio331492's jobs, from the app's start. */
public class Audio331492Test extends ScreenJobs<Audio331492> {
	public Audio331492Test() {
		super(Audio331492.class);
	}
}
