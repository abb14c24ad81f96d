/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, chosen by
 * the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can check progress through readStatus and the is... helpers without binding to the
 * service. A loaded or expanded playlist goes into the static currentPlaylist, which a later
 * EXPAND or SAVE intent then works on, so EXPAND needs an earlier successful LOAD or a
 * setCurrentPlaylist call. CANCEL is acted on early in onStartCommand, which flags the loader and
 * expander so the worker reports CANCELLED_LOADING or CANCELLED_EXPANDING.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app802972.Playlist.PlaylistBuilder;
import com.mivorio.dev704580.app802972.Playlist.PlaylistLoader;
import com.mivorio.dev704580.app802972.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331487_PlaylistManager extends IntentService {
    private static final String ENCLOSING_CLASS = "com.mivorio.dev704580.app802972.Audio331487.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app802972.PlaylistManager";
    public static final String ACTION_PREFIX = ENCLOSING_CLASS;
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    
    private static final String PREFS_FILENAME = ENCLOSING_CLASS;
    private static final String STATUS_KEY_NAME = "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile; once
     * set it stays true for this service instance, so later LOAD and EXPAND intents queued on it
     * also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; every error and not-loaded broadcast copies its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives one service instance: LOAD and EXPAND replace it, while SAVE and the
     * next EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader ran last, for loading or for saving, so onDestroy and onStartCommand
     * can flag it from another thread.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistBuilder expander;
    
    /**
     * Lets package code supply the playlist that the next EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
    	currentPlaylist = newCurrentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    public Audio331487_PlaylistManager() {
        super("Audio331487_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel running file i/o (unless saving) and any running expansion
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
    			playlistFile.state = State.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel(); 
    	}
    	
    	super.onDestroy();
    }

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
	 * takes effect while an earlier intent is still being handled instead of waiting behind it.
	 * Cancelling only flags the loader and expander; the worker thread sees the flags and reports
	 * the cancellation itself. The CANCEL intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
			    if (playlistFile != null) {
			    	playlistFile.state = State.CANCELLED;
			    }
			    if (expander != null) {
			    	expander.cancel();
			    }
			    stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap one another.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING with the
                // filename attached.
                if (filename != null && !"".equals(filename)) {
	                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	                // Checked after loadPlaylist returns, so a cancel that arrived mid-load wins
	                // even if a playlist was read; that result is dropped and currentPlaylist is
	                // left unchanged.
	                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	// Cancelled while loading this list
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                	return;
	                }
	                // A null result covers a stale file, a missing file, an I/O error and a failed
	                // load; the status loadPlaylist left (still LOADING for a failed load) goes
	                // out with the NOT_LOADED broadcast.
	                if (loadedPlaylist != null) {
		            	if (loadedPlaylist != null) {
		            		// Broadcast a message indicating that the playlist is ready to be processed
			                Intent loadedMsg = new Intent();
			                loadedMsg.setAction(ACTION_PLAYLIST_LOADED);
			                loadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
			                // Set before sending so receivers that call getCurrentPlaylist see the
			                // newly loaded list.
			                currentPlaylist = loadedPlaylist;
					        loadedMsg.putExtra(EXTRA_FILENAME, filename);
			                loadedMsg.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id); // This tells listeners which playlist was loaded
	        	            broadcastManager.sendBroadcast(loadedMsg);
		            	}
	                }
	                else {
	            		// Broadcast a message indicating that the playlist was not loaded
		                Intent notLoadedMsg = new Intent();
		                notLoadedMsg.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                notLoadedMsg.addCategory(Intent.CATEGORY_DEFAULT);
		                notLoadedMsg.putExtra(EXTRA_STATUS, status.name());
		                notLoadedMsg.putExtra(EXTRA_FILENAME, filename); // not using the playlist ID as we don't have it yet!
        	            broadcastManager.sendBroadcast(notLoadedMsg); 
	                }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static playlist so a setCurrentPlaylist call during
                // expansion cannot swap it midway.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String pidForDebug = playlistToExpand.id;
            	// Each of the four ids must name a string array resource, as getStringArray throws
            	// Resources.NotFoundException for an id such as the default 0.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other than
            	// empty; savePlaylist also rejects a null filename, ending in ERROR_SAVING after
            	// the EXPANDED broadcast.
            	final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
            		// Can be cancelled without an expander instance being set, so we need this test here...
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistToExpand.id);
            		return;
            	}
            	if (playlistToExpand != null) {
	                Resources resources = getResources();
		            if (resources != null) {
			                // The builder starts from the playlist's id and title and takes its
			                // other metadata below, so the expanded list keeps the original
			                // identity and gets its tracks from the four resource arrays.
			                expander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
			                if (expander != null) {
			                	// Carry the playlist's properties over to the expander
			                    String[] files = resources.getStringArray(filesResId);
			                    String[] titles = resources.getStringArray(titlesResId);
			                    String[] descriptions = resources.getStringArray(descriptionsResId);
			                    String[] trackTypes = resources.getStringArray(trackTypesResId);
			                    expander.description = playlistToExpand.description;
			                    expander.imageUrl = playlistToExpand.imageUrl;
			                    expander.author = playlistToExpand.author;
			                    expander.link = playlistToExpand.link;
		    	            	// Arrays are passed in files, titles, descriptions, track types
		    	            	// order; a null result from build is reported as ERROR_EXPANDING
		    	            	// below.
		    	            	expandedPlaylist = expander.addTracks(files, titles,  descriptions,  trackTypes).build();
			                }
		            }
            	}
	            // Checked before the result is used, so a cancel during addTracks or build
	            // discards any playlist that was built.
	            if (expander != null && expander.isCancelled()) {
	            	// Cancelled while expanding local tracks
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id); 
	        		return;
	            }
	            if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
	            	if (expandedPlaylist != null) {
	            		// Broadcast a message indicating that the local track entries in the playlist have been expanded
		                Intent msg = new Intent();
		                msg.setAction(ACTION_PLAYLIST_EXPANDED);
		                msg.addCategory(Intent.CATEGORY_DEFAULT);
		                // Done before the broadcast goes out, so receivers see the expanded list;
		                // AudioService above is given the expanded list too.
		                currentPlaylist = expandedPlaylist;
		                msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        	            broadcastManager.sendBroadcast(msg); 
	            	}
		            // Saving comes after the EXPANDED broadcast, so listeners hear of the
		            // expansion even if the save then fails.
		            if (saveExpandedPlaylist) {
		            	savePlaylist(expandedPlaylist, filename);
		            }
	            }
	            else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pidForDebug);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set first so onDestroy will not cancel the loader while the file is
            	// written; a null currentPlaylist or filename ends as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, filename);
            }
			else if (ACTION_CANCEL.equals(action)) {
				// cancelled, has been dealt with as soon as intent arrived, see onStartCommand
			}
        }
    }
    
    /**
     * Returns the playlist only when the loader finishes and the file is fresh enough, otherwise
     * null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING); a cancelled or
     * failed loader returns at once without changing status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;
    	playlistFile = new PlaylistLoader();
        if (playlistFile != null) {
        	try {
        		// Read before load, so the age is measured from when loading began.
        		long time = System.currentTimeMillis();
				playlistFile.load(this, filename);
	        	if (playlistFile.isCancelled() || playlistFile.isFailed()) return result;

	        	long age = time - playlistFile.timestamp;
	        	// A max of 0 or less turns the age test off. Example: max 86,400,000 and a
	        	// timestamp 90,000,000 ms before now gives age 90,000,000, so STALE; a timestamp
	        	// later than now gives a negative age, also STALE.
	        	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	        		setStatus(PlaylistStatus.STALE);
	        	}
	        	else {
			result = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }
    
    /**
     * Writes through a new PlaylistLoader built from the playlist; success sends SAVED, while a
     * null playlist, a null or empty filename or an IOException sends an ERROR broadcast with
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile, so onDestroy and CANCEL now see this saving loader rather
            // than the last loading one.
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
				playlistFile.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
		        broadcastSaved(filename);
		        return;
            } catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Each status change is written through with commit, which is synchronous, so readStatus in
     * another component sees it as soon as setStatus returns.
     */
    private void setStatus(PlaylistStatus stat) {
    	status = stat;
    	persistStatus(STATUS_KEY_NAME, stat);
    }
    
    private void persistStatus(String key, PlaylistStatus stat) {
        SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
	            ed.putString(key, stat.name()); 
	            ed.commit();
            }
        }
    }
    
    /**
     * Reads the value stored by setStatus, so it works without a running service instance; it
     * gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null) {
        	if (sp.contains(STATUS_KEY_NAME)) {
        		status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name())); 
        	}
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context); 
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context); 
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context); 
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds the explicit intent for a LOAD request on this service; it does not start the service
     * itself.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio331487_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the saved playlist never counts as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	private void broadcastSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * Returns the prefix plus a dot, the shared start of every action and broadcast string built
	 * above.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
}
