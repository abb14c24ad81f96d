/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome
 * through local broadcasts, and records a status that other components can poll. Intents reach
 * onHandleIntent one at a time. LOAD reads a file through a loader and checks its age. EXPAND
 * rebuilds the in-memory playlist with tracks from string-array resources and may then save it.
 * SAVE writes the in-memory playlist. The finished playlist is held in a static field, not in the
 * broadcast. CANCEL is acted on in onStartCommand, flagging the loader and builder that the worker
 * thread polls.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio331167_PlaylistManager extends IntentService
{
  /**
   * Extra keys used both on incoming work intents and on outgoing broadcasts; EXTRA_STATUS carries
   * a PlaylistStatus constant name.
   */
  public static final String EXTRA_FILENAME = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Action and broadcast names share the prefix from getActionPrefix, which these static
   * initializers call during class initialization.
   */
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
  /**
   * Preference file and key under which setStatus persists the current status for readStatus.
   */
  private static final String STATUS_KEY = "STATUS";
  private static final String PREFS_NAME = "com.mivorio.dev704580.app802972.Audio331167.PlaylistManager";
  /**
   * Static so the playlist outlives this service instance and can be read by receivers after a
   * LOADED or EXPANDED broadcast; EXPAND and SAVE both work on whatever is stored here.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * replaces and polls these on the worker thread; savePlaylist also reuses loader, so it may hold
   * a save job rather than a load.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcaster;
  /**
   * Set by a CANCEL intent and only ever set to true here, so later LOAD or EXPAND work handled by
   * the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
   * broadcast report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio331167_PlaylistManager()
  {
    // IntentService needs a name for its worker thread; the simple class name is used.
    super(Audio331167_PlaylistManager.class.getSimpleName());
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
    // Broadcasts carry only the filename and id, so receivers fetch the playlist itself through
    // getLoadedPlaylist.
    Audio331167_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here because the service context is usable only from onCreate on.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancel loading unless we're actually saving or have finished loading
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    {
      // The SAVING check matters because savePlaylist reuses the loader field, so an in-progress
      // save is left to finish.
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier intent is still being processed on the worker thread.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      // stopSelf without a start id stops the service even with intents still queued; onDestroy
      // then repeats the cancellation checks.
      stopSelf();
    }
    // The CANCEL intent is still queued and reaches the empty branch in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Holds the playlist being worked on; each branch fills it with the loaded, expanded or stored
    // playlist.
    Playlist savePlaylist = null;

    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist = null;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a file older than 86400000 ms, one day, is stale; createLoadIntent
        // passes 0, which turns the age check off.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // A null or empty filename ends the request with ERROR_LOADING; for null the error
        // broadcast carries no filename.
        if ((filename != null) && (!"".equals(filename)))
        {
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
          return;
        }

        // Checked after loading because cancellation can arrive from the main thread at any
        // moment; the expander check also catches a cancel that hit an earlier expand in this
        // instance.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);

          broadcastError(filename, null);
          return;
        }

        // A null result comes from NOT_FOUND, STALE or ERROR_LOADING, or stays LOADING when the
        // loader reported failure without an exception; the NOT_LOADED broadcast carries that
        // status.
        if (playlist != null)
        {
          savePlaylist = playlist;
          if (playlist != null)
          {
            // Alert anyone that cared who was watching
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is kept in memory instead of being put in the extras
            Audio331167_PlaylistManager.setLoadedPlaylist(savePlaylist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savePlaylist.id);

            broadcaster.sendBroadcast(broadcastIntent);
          }

        }
        else
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);

          broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Assume expanding playlist is the one in memory
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND needs a prior LOAD or EXPAND to have stored a playlist; otherwise it ends with
        // ERROR_EXPANDING and an error carrying neither filename nor id.
        savePlaylist = loadedPlaylist;
        if (savePlaylist != null)
        {
          String playlistId = savePlaylist.id;
          // All four array ids must be supplied; a missing extra leaves 0, and getStringArray
          // throws for an id that names no array.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so saving is attempted and then ends in savePlaylist
          // with ERROR_SAVING; an empty one skips saving.
          boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, savePlaylist.id);
            return;
          }
          else
          {
            if (savePlaylist != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                // The builder takes the stored id and title, and the four metadata fields are
                // copied below before tracks are added from the arrays.
                expander = new Playlist.PlaylistBuilder(savePlaylist.id, savePlaylist.title);
                if (expander != null)
                {
                  final String[] files = res.getStringArray(filesResId);
                  final String[] titles = res.getStringArray(titlesResId);
                  final String[] descriptions = res.getStringArray(descriptionsResId);
                  final String[] trackTypes = res.getStringArray(trackTypesResId);

                  expander.artist = savePlaylist.artist;
                  expander.imageUrl = savePlaylist.imageUrl;
                  expander.album = savePlaylist.album;
                  expander.description = savePlaylist.description;

                  savePlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                else
                {
                  savePlaylist = null;
                }
              }
              else
              {
                savePlaylist = null;
              }
            }
          }

          // Checked after build because CANCEL can flag the builder while addTracks runs;
          // playlistId was captured before savePlaylist was replaced by the built result.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (savePlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The newly built, expanded playlist
            AudioService.onPlaylistExpanded(savePlaylist);
            if (savePlaylist != null)
            {
              // Alert anyone that cared who was watching
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is kept in memory instead of being put in the extras
              Audio331167_PlaylistManager.setLoadedPlaylist(savePlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savePlaylist.id);

              broadcaster.sendBroadcast(broadcastIntent);
            }

            // Saving comes after the EXPANDED broadcast, so status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(savePlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the last LOAD or EXPAND stored; with nothing stored, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist = loadedPlaylist;
        savePlaylist(savePlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Actual cancelling taken care of in onStartCommand method
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist ret = null;

    // Replacing the field lets onStartCommand and onDestroy cancel this load.
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Time is taken before loading, so load duration does not add to age. Example: a timestamp
        // 3600000 ms before now with a limit of 86400000 gives age 3600000, FRESH; a timestamp
        // after now gives negative age and STALE unless the limit is 0 or less.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.isFailed())
        {
          long age = (now - loader.timestamp);
          if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)))
          {
            // Only the fresh path hands the playlist to AudioService and returns it; every other
            // path returns null.
            ret = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(ret);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught before IOException, its superclass, so a missing file
        // gets NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return ret;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean ok = false;

    // A null playlist or null or empty filename skips the write and falls through to ERROR_SAVING
    // with an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replacing the shared loader lets onDestroy see a save job, which it leaves alone while
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          ok = true;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        return;
      }
    }

    if (!ok)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // Maybe we should make the status atomic
  private void setStatus(PlaylistStatus newStatus)
  {
    // Memory is updated first, so broadcasts from this service carry the new value.
    status = newStatus;
    writeStatus(STATUS_KEY, newStatus);
  }

  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so readStatus elsewhere sees the value
        // once this returns.
        editor.commit();
      }
    }
  }

  /**
   * Falls back to UNKNOWN when nothing was written; the persisted value stays after the service
   * stops, so these helpers can still report LOADING or EXPANDING then.
   */
  static PlaylistStatus readStatus(ContextWrapper con)
  {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY))
    {
      String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      // valueOf expects a constant name as written by writeStatus.
      ret = PlaylistStatus.valueOf(statusStr);
    }
    return ret;
  }

  static boolean isExpanding(ContextWrapper con)
  {
    return (readStatus(con) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper con)
  {
    PlaylistStatus status = readStatus(con);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper con)
  {
    PlaylistStatus status = readStatus(con);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Passes a maximum age of 0, so the loaded file is accepted however old it is.
   */
  static Intent createLoadIntent(Context con, String filename)
  {
    Intent intent = new Intent(Audio331167_PlaylistManager.ACTION_LOAD, null, con, Audio331167_PlaylistManager.class);
    intent.putExtra(Audio331167_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio331167_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

    return intent;
  }

  /**
   * Static so the static constant initializers above can call it before any instance exists.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.";
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Filename and id are added only when non-null, so receivers must handle either being absent;
   * status is the value set just before each call, such as CANCELLED_LOADING or ERROR_SAVING.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcaster.sendBroadcast(broadcastIntent);
  }
}
