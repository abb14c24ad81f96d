/*
 * Runs the inherited ScreenJobs tests on Audio331451, telling them that its dialog leaves out a
 * bundled track's tags.
 */
package com.mivorio.dev704580.app802972;

/** Audio331451's jobs, from the app's start. */
public class Audio331451Test extends ScreenJobs<Audio331451> {
	public Audio331451Test() {
		super(Audio331451.class);
	}

	/** This screen's dialog shows a bundled track's title and description and leaves out its tags. */
	@Override
	protected boolean showsTags() {
		return false;
	}
}
