/*
 * Runs the inherited ScreenJobs tests against the Audio331237 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio331237's jobs, from the app's start. */
public class Audio331237Test extends ScreenJobs<Audio331237> {
	public Audio331237Test() {
		super(Audio331237.class);
	}
}
