/*
 * Runs the inherited ScreenJobs tests on Audio331251, telling them that its dialog leaves out a
 * bundled track's tags.
 */
package com.mivorio.dev704580.app802972;

/** Audio331251's jobs, from the app's start. */
public class Audio331251Test extends ScreenJobs<Audio331251> {
	public Audio331251Test() {
		super(Audio331251.class);
	}

	/** This screen's dialog shows a bundled track's title and description and leaves out its tags. */
	@Override
	protected boolean showsTags() {
		return false;
	}
}
