/*
 * Lookup state is shared through fields. onContextItemSelected sets pendingItem, dialog 3's
 * onPrepareDialog turns it into infoTask or a posted helper, and stopTrackInfoLookup clears both
 * once a helper delivers or the dialog is cancelled. What dialog 2 shows lives in dialogTitle and
 * dialogSections, which setTrackInfo sets before showDialog and which are saved with the instance
 * state. Dialog 2 is never removed, so its view is made once and refilled in place.
 */
package com.mivorio.dev704580.app802972;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the screens whose own code is their playlist manager and their four track-info helpers.
 * It lists the screen's tracks through that manager: it loads the saved list, or has the manager
 * expand the screen's track arrays and save them; refresh expands them again. A track's context
 * menu opens its track info: the "getting track info" dialog (3) runs the lookup for the track's
 * kind with the helpers the screen creates, and they show the result in the track-info dialog (2)
 * or report the error.
 */
public abstract class AudioListActivity extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids; the helpers use the numbers 2 and 3 directly, so these values must stay
	 * in step with them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Marks the track-info menu item so onContextItemSelected can tell it from other items.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app802972.PlaylistManager.extra.";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, sent to the manager as MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY = 1000L * 60L * 60L * 24L;
	/**
	 * Instance-state keys for the dialog content and lastBadHtml.
	 */
	private static final String SI_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SI_TRACK_INFO_SECTIONS = "TrackInfoSections";
	private static final String SI_LAST_BAD_7_HTML = "LastBad7Html";
	/** Heading, divider and text of each section of the track-info dialog, in setTrackInfo's order. */
	private static final int[][] SECTIONS = {
			{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
			{R.id.album_heading, R.id.album_line, R.id.album_text},
			{R.id.year_heading, R.id.year_line, R.id.year_text},
			{R.id.genre_heading, R.id.genre_line, R.id.genre_text},
			{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
			{R.id.description_heading, R.id.description_line, R.id.description_text},
			{R.id.location_heading, R.id.location_line, R.id.location_text}};
	/**
	 * Static, so one checker serves every screen of this kind.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	private final int titleResId;
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int typesResId;
	private final int rowLayoutResId;
	private final Class<?> managerClass;
	private final String managerPrefix;

	/**
	 * Created with the activity on the main thread, so posted helpers run there after the current
	 * dialog call returns.
	 */
	private final Handler handler = new Handler();
	private RecyclerView recyclerView;
	/**
	 * Null until the manager's first broadcast arrives; showPlaylist replaces it.
	 */
	private Playlist playlist;
	private BroadcastReceiver playlistReceiver;

	/** The track whose info the "getting track info" dialog looks up, and the task doing it. */
	AudioItem pendingItem;
	TrackInfoTask<?, ?> infoTask;
	/** The live stream whose status page last failed in a way that a retry does not change. */
	String lastBadHtml;

	/**
	 * Created with dialog 2 and kept afterwards; until then it is null, so setTrackInfo only
	 * stores the content.
	 */
	private View trackInfoView;
	private String dialogTitle;
	/**
	 * Seven entries in SECTIONS order; the status entry fills the shoutcast section.
	 */
	private String[] dialogSections;

	/**
	 * @param managerClass the screen's playlist manager
	 * @param managerPrefix its getActionPrefix(), which its actions and broadcasts start with
	 */
	protected AudioListActivity(int titleResId, int filesResId, int titlesResId, int descriptionsResId,
			int typesResId, int rowLayoutResId, Class<?> managerClass, String managerPrefix) {
		// Every value is fixed here, and subclasses pass them from their no-argument constructors.
		this.titleResId = titleResId;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.typesResId = typesResId;
		this.rowLayoutResId = rowLayoutResId;
		this.managerClass = managerClass;
		this.managerPrefix = managerPrefix;
	}

	/** The playlist the manager last loaded or expanded. */
	abstract Playlist getManagerPlaylist();

	/** Gives the manager the playlist to expand. */
	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * The listener receives StreamInfoTask's result for a live stream.
	 */
	abstract StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item);

	/**
	 * The listener receives tags from AssetInfoTask for assets and from LocalInfoTask for every
	 * other kind that is not a stream.
	 */
	abstract TrackInfoListener createTrackInfoListener(AudioItem item);

	/** Shows the item's info from the item alone. */
	abstract Runnable createFallbackRunnable(AudioItem item);

	/** Closes the "getting track info" dialog and reports that there is no track info. */
	abstract Runnable createErrorRunnable();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleResId);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int controlsColor) {
		// No player controls to colour.
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(titleResId);
		// Read here so they are set before managed dialogs are restored, which happens after
		// onCreate.
		if (icicle != null) {
			dialogTitle = icicle.getString(SI_TRACK_INFO_TITLE);
			dialogSections = icicle.getStringArray(SI_TRACK_INFO_SECTIONS);
			lastBadHtml = icicle.getString(SI_LAST_BAD_7_HTML);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Registered before the LOAD request is started, so its answer cannot arrive unheard.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
					// No saved list, or one older than a day: the arrays are expanded and saved.
					expandPlaylist();
				} else {
					// LOADED and EXPANDED both read the list back from the manager's accessor, not
					// from the intent.
					showPlaylist(getManagerPlaylist());
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(managerIntent("action.LOAD").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY));
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Saves what dialog 2 shows, so a restored dialog 2 refills from it in onCreateDialog.
		icicle.putString(SI_TRACK_INFO_TITLE, dialogTitle);
		icicle.putStringArray(SI_TRACK_INFO_SECTIONS, dialogSections);
		icicle.putString(SI_LAST_BAD_7_HTML, lastBadHtml);
	}

	@Override
	public void onDestroy() {
		// Unregistered first, so a late playlist broadcast cannot reach a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// A lookup still running would deliver to a screen that is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			stopTrackInfoLookup();
		}
		super.onDestroy();
	}

	/** An intent for the screen's manager, naming the screen's playlist file. */
	private Intent managerIntent(String action) {
		// For Audio331444 the file is Audio331444_playlist.json, so each screen keeps its own
		// list.
		return new Intent(managerPrefix + action, null, this, managerClass)
				.putExtra(EXTRA_PREFIX + "FILENAME", getClass().getSimpleName() + "_playlist.json");
	}

	private void expandPlaylist() {
		// Handed to the manager before EXPAND is started; its name is the class name plus
		// /playlist, such as Audio331444/playlist.
		setManagerPlaylist(new Playlist(getClass().getSimpleName() + "/playlist", getString(titleResId)));
		startService(managerIntent("action.EXPAND")
				.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId)
				.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId)
				.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId)
				.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesResId)
				.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist(Playlist loaded) {
		playlist = loaded;
		// The adapter is made once; later broadcasts, such as those after a refresh, only swap its
		// list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutResId));
		} else {
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Refresh re-expands the arrays even when a saved list has loaded.
		menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int index) {
		// These screens have no player: a track offers its info through its context menu.
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id carries the track's index for onContextItemSelected.
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == MENU_GROUP_TRACK_INFO) {
			// The dialog's onPrepareDialog starts the lookup for this track.
			pendingItem = playlist.getItem(item.getItemId());
			showDialog(DIALOG_GETTING_INFO);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** The lookup has delivered or could not start: nothing is left running. */
	void stopTrackInfoLookup() {
		// Does not cancel the task; callers that need it cancelled call cancel first, as onDestroy
		// and the cancel listener do.
		infoTask = null;
		pendingItem = null;
	}

	/** Sets what the track-info dialog shows; a null or empty section is hidden. */
	void setTrackInfo(String title, String artist, String album, String year, String genre, String status,
			String description, String location) {
		// The content is stored even with no dialog view, so a dialog 2 built later fills from it.
		dialogTitle = title;
		dialogSections = new String[] {artist, album, year, genre, status, description, location};
		if (trackInfoView != null) {
			fillTrackInfoView();
		}
	}

	private void fillTrackInfoView() {
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		// A null or empty title falls back to the no-title string rather than hiding the line.
		titleText.setText(dialogTitle != null && dialogTitle.length() > 0 ? dialogTitle
				: getString(R.string.track_has_no_title));
		for (int i = 0; i < SECTIONS.length; i++) {
			String text = dialogSections[i];
			// The heading, divider and text of a section share one visibility, and null and empty
			// both give GONE.
			int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
			for (int viewId : SECTIONS[i]) {
				trackInfoView.findViewById(viewId).setVisibility(visibility);
			}
			((TextView)trackInfoView.findViewById(SECTIONS[i][2])).setText(text);
		}
	}

	/** Scrolls the track-info dialog back to its top, for the next track it shows. */
	void resetTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/** A title with a second one under it, such as the song a stream plays or a track's title tag. */
	static String withSubtitle(String title, String subtitle) {
		// With "Radio One" and "Now playing" the result is "Radio One", two line separators, then
		// "Now playing"; a null or empty subtitle returns the title unchanged.
		if (subtitle == null || subtitle.length() == 0) {
			return title;
		}
		String newline = System.getProperty("line.separator");
		return title + newline + newline + subtitle;
	}

	/** Shows a live stream's status from its server, or only the item when it has none. */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		// Closes dialog 3 and clears the lookup state before filling dialog 2, as the tag helpers
		// do.
		removeDialog(DIALOG_GETTING_INFO);
		stopTrackInfoLookup();
		String status = null;
		// Compared by identity: only the shared empty instance skips the status, and any other
		// result, even one with zero counts, builds it.
		if (info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// A nonzero status reads as online and 0 as offline; the listener counts and the
			// bitrate follow, one per line.
			status = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline + getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline + getString(R.string.metadata_bitrate, info.bitrate);
		}
		// Only title, status and description are set; the other sections are hidden.
		setTrackInfo(withSubtitle(item.title, info.getSongTitle()), null, null, null, null, status,
				item.description, null);
		resetTrackInfoDialog();
		showDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs once, because dialog 2 is never removed; later tracks refill this view through
			// setTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// dialogSections must be set by now. Every path to showDialog(2) calls setTrackInfo
			// first, and a restored screen has it from the saved state.
			fillTrackInfoView();
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case DIALOG_GETTING_INFO:
			// Built anew for each request, because every path out of a lookup removes dialog 3.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancels a running task, then clears the lookup state and removes the dialog
					// so the next request starts over.
					if (infoTask != null) {
						infoTask.cancel(true);
					}
					stopTrackInfoLookup();
					removeDialog(DIALOG_GETTING_INFO);
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_GETTING_INFO) {
			// The helpers close this dialog, so they run after it is shown: posted, or from a task.
			AudioItem item = pendingItem;
			if (item == null) {
				// Restored with a new screen: the lookup ended with the screen it ran for.
				handler.post(createErrorRunnable());
			} else if (item.type.isLiveStream()) {
				// "LastBad7Html": a stream whose status page failed for good is not asked again.
				if (item.uri.equals(lastBadHtml)) {
					handler.post(createFallbackRunnable(item));
				} else {
					// Kept in infoTask so that cancelling dialog 3 or destroying the screen can
					// cancel it.
					StreamInfoTask task = new StreamInfoTask(createStreamInfoListener(item));
					infoTask = task;
					task.execute(item.uri);
				}
			} else if (item.type == AudioItem.Type.ASSET) {
				// Asset lookups open the file here on the main thread and hand the descriptor to
				// the task.
				AssetInfoTask task = new AssetInfoTask(createTrackInfoListener(item));
				try {
					String path = item.uri;
					// Bundled tracks are relative to the playlist's folder when it has one.
					if (playlist.folder != null && !"".equals(playlist.folder)) {
						path = playlist.folder + "/" + path;
					}
					// openFd throws IOException when it cannot open the asset, which leads to the
					// catch below; infoTask is set only after it succeeds.
					AssetFileDescriptor file = getAssets().openFd(path);
					infoTask = task;
					task.execute(file);
				} catch (IOException e) {
					e.printStackTrace();
					stopTrackInfoLookup();
					handler.post(createErrorRunnable());
				}
			} else {
				// REMOTE and PLAYLIST items are looked up by address.
				LocalInfoTask task = new LocalInfoTask(createTrackInfoListener(item));
				infoTask = task;
				task.execute(item.uri);
			}
		}
	}
}
