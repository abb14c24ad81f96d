/*
 * Runs the inherited ScreenJobs tests against the Audio329002 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio329002's jobs, from the app's start. */
public class Audio329002Test extends ScreenJobs<Audio329002> {
	public Audio329002Test() {
		super(Audio329002.class);
	}
}
