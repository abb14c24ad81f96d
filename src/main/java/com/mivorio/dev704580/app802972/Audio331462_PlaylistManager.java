/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a playlist file,
 * expands the current playlist with tracks from string-array resources, and saves a playlist to a
 * file, and each job reports its outcome as a local broadcast. The static currentPlaylist links
 * the jobs: a successful load or expand replaces it, and expand and save read it. Each step stores
 * a PlaylistStatus in a volatile field and in SharedPreferences, so other components can poll it
 * through readStatus. Cancel requests skip the queue in onStartCommand.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331462_PlaylistManager  extends IntentService {

	/**
	 * Set on the main thread and read by the worker. Once it is true it stays true for this
	 * service instance, so later load or expand requests that pass their input checks report a
	 * cancelled status.
	 */
	private volatile boolean canceled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist; // the playlist most recently loaded or expanded
    /**
     * Holds the loader of the current load, or during a save the loader that writes the file.
     * onDestroy uses status to tell these apart.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio331462_PlaylistManager() {
		super("Audio331462_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
	    // Every broadcast below depends on this field, and onCreate runs before any intent is
	    // handled.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Leaves the loader alone while status is SAVING, because savePlaylist keeps its writing
    	// loader in this same field. The builder is cancelled in every case.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	canceled = true;
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	}
	        	if (playlistBuilder != null) {
	        		playlistBuilder.cancel();
	        	}
	        	stopSelf();
	        }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Called on a worker thread
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
	        final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without this extra the playlist may be at most 86,400,000 ms (one day) old. A
            	// value of 0, as createLoadIntent passes, accepts any age.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// Checked after loadPlaylist returns, because a cancel can arrive while it runs. A
            	// cancelled request reports CANCELLED_LOADING even when a playlist was read.
            	if (canceled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		sendErrorBroadcast(filename, null);
                    return;
                }
            	// The status name in this broadcast tells the cause. It is NOT_FOUND,
            	// ERROR_LOADING or STALE, or still LOADING if the loader marked itself failed
            	// without throwing. For example, a file saved two days ago and loaded with the
            	// one-day default gives STALE.
            	if (playlist == null) {
	            	Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcastIntent);
            		return;
            	}
            	Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	// Replaced before the broadcast so that receivers calling getCurrentPlaylist see
    	    	// the new playlist. Status stays FRESH, as loadPlaylist set it.
    	    	currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	        broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local, so the whole expansion works on one playlist even if
            	// currentPlaylist changes meanwhile.
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
                    return;
            	}
            	final String playlistId = playlist.id;
        		// All four ids must name string-array resources. A missing extra gives 0, which is
        		// not a valid resource id, and getStringArray then throws
        		// Resources.NotFoundException.
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	// A null filename passes this test, and savePlaylist then reports ERROR_SAVING for
            	// it.
            	if (!"".equals(filename)) {
            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
        		Playlist expandedPlaylist = null;
        		if (canceled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlist.id);
                	return;
        		} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel it
						// during addTracks or build. The metadata comes from the current playlist
						// and the tracks come from the resource arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.author = playlist.author;
							playlistBuilder.imageUrl = playlist.imageUrl;
							playlistBuilder.link = playlist.link;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
        		}
    			// A build that was cancelled reports CANCELLED_EXPANDING, whatever build returned.
    			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                    return;
                }
        		if (expandedPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                    return;
        		} else {
        			setStatus(PlaylistStatus.EXPANDED);
    				// This receives the expanded playlist.
    				AudioService.onPlaylistExpanded(expandedPlaylist);
            		final Playlist playlist1 = expandedPlaylist;
	            	Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	// As on the load path, currentPlaylist is replaced before the broadcast is
	    	    	// sent.
	    	    	currentPlaylist = playlist1;	
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist1.id);
	    	        broadcastManager.sendBroadcast(broadcastIntent);
            		// The optional save runs after the broadcast. It sets status to SAVED or
            		// ERROR_SAVING and sends its own broadcast.
            		if (saveAfterExpanding) {
            			savePlaylist(playlist1, filename);
            		}
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds when this request is handled.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null unless the loader was neither cancelled nor failed and its timestamp is recent
     * enough. On null, status is STALE, NOT_FOUND or ERROR_LOADING, or is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
   		playlistLoader = new Playlist.PlaylistLoader();
   		if (playlistLoader != null) {
   			try {
   				// Taken before load, so the time spent reading the file does not add to the age.
   				final long nowMillisecs = System.currentTimeMillis();
   				playlistLoader.load(this, filename);
   				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
   					// Milliseconds elapsed since the loader's timestamp. For example, with now at
   					// 10,000,000 and a timestamp of 2,800,000, the age is 7,200,000, which passes
   					// the one-day default. A timestamp later than now gives a negative value,
   					// which fails this test.
   					final long timeToLiveMillisecs = nowMillisecs - playlistLoader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0 || (timeToLiveMillisecs >= 0 && timeToLiveMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
	   					setStatus(PlaylistStatus.FRESH);
	    				// AudioService receives the playlist before onHandleIntent checks for
	    				// cancellation.
	    				AudioService.onPlaylistLoaded(playlist);
					} else {
	   					setStatus(PlaylistStatus.STALE);
					}
   				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
   		}
    	return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean ok = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	   		playlistLoader = new Playlist.PlaylistLoader(playlist);
	   		if (playlistLoader == null) {
	   			return;
	   		}
   			try {
   				playlistLoader.save(this, filename);
				ok = true;
			} catch (IOException e) {
				e.printStackTrace();
			} 
    	}
    	if (ok) {
	   		setStatus(PlaylistStatus.SAVED);
	    	sendSavedBroadcast(filename);
        } else {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(KEY_STATUS, status);
    }
    
    private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously on this worker thread, so the status is stored
                // before the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until a status has been stored. After that it returns the last stored value,
     * which onDestroy does not reset.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
        	if (sharedPrefs.contains(KEY_STATUS)) {
        		status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio331462_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The reason is always carried in EXTRA_STATUS. The filename and playlist id are added only
     * when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev704580.app802972.Audio331462.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app802972.Audio331462.PlaylistManager.";
    }
    private static String getActionString(String actionName) {
    	return getActionPrefix() + actionName;
    }

    private static String getExtraPrefix() {
        return "com.mivorio.dev704580.app802972.PlaylistManager.";
    }
    private static String getExtraString(String extraName) {
    	return getExtraPrefix() + extraName;
    }

    // Actions sent by other components

	private static final String ACTION_LOAD = getActionString("action.LOAD");
	private static final String ACTION_EXPAND = getActionString("action.EXPAND");
	private static final String ACTION_SAVE = getActionString("action.SAVE");
	private static final String ACTION_CANCEL = getActionString("action.CANCEL");

	private static final String EXTRA_FILENAME = getExtraString("extra.FILENAME");
	/**
	 * Written out in full, but equal to what getExtraString gives for extra.STATUS and
	 * extra.PLAYLIST_ID.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraString("extra.MAX_AGE_MILLISECS");
	private static final String EXTRA_FILES_RES_ID = getExtraString("extra.FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = getExtraString("extra.TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraString("extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraString("extra.TRACK_TYPES_RES_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraString("extra.SAVE_AFTER_EXPANDING");

    // Actions of the broadcasts sent by this service

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionString("broadcast.PLAYLIST_LOADED");
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionString("broadcast.PLAYLIST_NOT_LOADED");
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionString("broadcast.PLAYLIST_EXPANDED");
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionString("broadcast.PLAYLIST_SAVED");
	public static final String ACTION_BROADCAST_ERROR = getActionString("broadcast.ERROR");
}
