package com.mivorio.dev704580.app802972;

/** Audio331492's jobs, from the app's start. */
public class Audio331492Test extends ScreenJobs<Audio331492> {
	public Audio331492Test() {
		super(Audio331492.class);
	}

	@Override
	protected int group(String action) {
		switch (action) {
		case "share": return 4;
		case "trackInfo": return 6;
		case "cacheAndPlay": return 11;
		case "cache": return 12;
		case "stopCaching": return 13;
		case "goAndPlay": return 14;
		case "play": return 15;
		case "pause": return 16;
		case "stop": return 17;
		case "resetPosition": return 18;
		default: return 19; // deleteFile
		}
	}
}
