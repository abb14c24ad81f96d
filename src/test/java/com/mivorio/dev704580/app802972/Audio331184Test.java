/*
 * Runs the inherited ScreenJobs tests on Audio331184, telling them that its dialog leaves out a
 * bundled track's tags.
 */
package com.mivorio.dev704580.app802972;

/** Audio331184's jobs, from the app's start. */
public class Audio331184Test extends ScreenJobs<Audio331184> {
	public Audio331184Test() {
		super(Audio331184.class);
	}

	/** This screen's dialog shows a bundled track's title and description and leaves out its tags. */
	@Override
	protected boolean showsTags() {
		return false;
	}
}
