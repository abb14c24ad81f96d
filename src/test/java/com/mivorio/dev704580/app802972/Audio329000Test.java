/*
 * Runs the inherited ScreenJobs tests against the Audio329000 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio329000's jobs, from the app's start. */
public class Audio329000Test extends ScreenJobs<Audio329000> {
	public Audio329000Test() {
		super(Audio329000.class);
	}
}
