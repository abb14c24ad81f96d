/*
 * Runs the inherited ScreenJobs tests against the Audio331479 screen class.
 */
package com.mivorio.dev704580.app802972;

/** Audio331479's jobs, from the app's start. */
public class Audio331479Test extends ScreenJobs<Audio331479> {
	public Audio331479Test() {
		super(Audio331479.class);
	}
}
