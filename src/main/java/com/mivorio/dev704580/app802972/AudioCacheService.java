/*
 * Keeps one in-memory AudioCacheMap (the cache field) for the map file named by currentFile, plus
 * a static registry of maps keyed by file name that helper services can reach. The work itself is
 * passed to other services by intent: AudioCacheLoader reads map files, AudioCacheSaver writes
 * them, FileDownloader fetches audio, and AudioCacheUpdater records downloads made for a map that
 * is not the current one. Their results come back as local broadcasts to four inner receivers
 * registered in onCreate. Those receivers update item status, the load and save guards, the set of
 * queued URLs and the activeDownloads counter that holds the download notification in the
 * foreground. Status changes stamp lastChangeTime, and a save starts when the last foreground
 * download ends or the service is destroyed while changes are newer than the last save.
 */
package com.mivorio.dev704580.app802972;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages main audio cache and associated map file.
 */
public class AudioCacheService extends Service implements CacheConnectionHelper {

    /**
     * Actions handled by onStartCommand. ACTION_START is accepted there and does nothing more.
     */
    static final String ACTION_START = "com.mivorio.dev704580.app802972.AudioCache.action.START";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev704580.app802972.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev704580.app802972.AudioCache.action.SAVE_CACHE";

    /**
     * Preference file and key prefix for markNotFound and isNotFound. A key is the prefix followed
     * by the map file name, so file "maps1" uses the key "notfound_maps1".
     */
    private static final String PREF_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    // Map cache files
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the map file that the cache field belongs to. It is sent to FileDownloader as
     * AUDIO_CACHE_FILENAME, and the receivers compare incoming names with it. It stays empty until
     * a file is selected.
     */
    private String currentFile = "";
    /**
     * Name of the save in progress. startSaving refuses another save of the same name until the
     * saver's SAVED, CANCELLED or ERROR broadcast resets this to "".
     */
    private String savingFile;
    /**
     * Name of the load in progress. loadFile uses it to refuse a repeat request, and the loader
     * receiver clears it when the matching load ends.
     */
    private String loadingFile;
    /**
     * A file to load once the current save ends. The saver receiver starts it and then clears it,
     * and loadFile clears it if that same file is started directly.
     */
    private String queuedLoad = "";
    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. Status changes and completed loads
     * set lastChangeTime, and a SAVED broadcast for savingFile sets lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private int activeDownloads;
    /**
     * URLs this service has passed to the downloader or has seen downloading. The set is created
     * lazily and is set back to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> queuedUrls;

    /**
     * Prefix shared by the actions and broadcasts below. ACTION_SET_ITEM is accepted by
     * onStartCommand and does nothing.
     */
    private static final String PREFIX = "com.mivorio.dev704580.app802972.AudioCache.";
    static final String ACTION_SET_ITEM = PREFIX + "action.SET_ITEM";
    static final String ACTION_DOWNLOAD = PREFIX + "action.DOWNLOAD";
    static final String ACTION_DELETE = PREFIX + "action.DELETE";

    /**
     * Extras that onStartCommand reads for ACTION_DOWNLOAD and ACTION_DELETE.
     * EXTRA_AUTOPLAY_INTENT carries a PendingIntent that is forwarded to the downloader and sent
     * back when the download completes.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev704580.app802972.extra.FROM_URI";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev704580.app802972.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev704580.app802972.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT";

    /**
     * Sent through LocalBroadcastManager to listeners in this process. Each carries the FROM_URI
     * and TO_PATH extras.
     */
    static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE = PREFIX + "broadcast.ALREADY_IN_CACHE";

    /**
     * The builder is created once and reused, so progress updates rewrite the one notification id
     * used by startForeground. notificationManager is fetched in onCreate.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * activeDownloads counts the downloads that keep the service in the foreground. It goes up
     * once for every call that reaches this point and goes down in the downloader and updater
     * receivers, or in startDownload when no download is started. When it drops to 0 or below, it
     * is reset to 0, any changes are saved and the foreground state is stopped.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;

        // Every call posts under the same id, so concurrent downloads share one notification while
        // the counter tracks how many are still open.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reverses one startDownloadForeground when no download was dispatched. stopForeground(true)
     * also removes the download notification.
     */
    private void endDownloadForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under currentFile only when a change is newer than the last save.
     * startSaving still drops the request if currentFile is empty or that name is already being
     * saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Used by setCurrentFile before it switches away from a file, so the old map is written under
     * its own name.
     */
    private void saveCurrent() {
        // Make sure the current cache is registered under the current file name
        registerCache(currentFile, cache);

        // Save current file
        saveCache(currentFile);
    }

    /**
     * Always saves the cache field, whatever map is registered under fileName. startSaving
     * re-registers cache under that name before the saver starts.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * The intent carries only the file name, so the map is first placed in the static registry
     * under that name where getCache can return it. A null or empty name, or a null map, does
     * nothing. The saver is started as a foreground service.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
            // A request for a name already being saved is dropped, not queued. For example, two
            // quick ONLY_IF_CHANGED saves of "a" start a single saver run.
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCache(fileName, map);

                intent.putExtra("com.mivorio.dev704580.app802972.extra.FILENAME", fileName);
                // Set before the service starts, so the saver receiver can match the name in the
                // saver's broadcast.
                savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read fileName, unless a load of the same name is in progress. The
     * LOADED broadcast, sent without MERGE_AND_DELETE, only takes effect in the loader receiver if
     * the name still equals currentFile.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev704580.app802972.extra.FILENAME", fileName);
                loadingFile = fileName;
                this.startService(intent);

                // Starting the queued file here keeps the saver receiver from starting it a second
                // time.
                if (fileName.equals(queuedLoad)) {
                    queuedLoad = "";
                }
            }
        }
    }

    /**
     * The registry is static, so every instance in the process shares it. It is created lazily as
     * a ConcurrentHashMap. A null map removes the entry for the name, and a null or empty name is
     * ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {
            return cacheRegistry.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Asks the loader to read another map file with MERGE_AND_DELETE, so its items join the
     * current map and the file is then deleted. It is skipped for a name stored as not found, or
     * for the current file. fileName must not be null.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.mivorio.dev704580.app802972.extra.FILENAME", fileName);
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.MERGE_AND_DELETE", true);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Makes the map registered under fileName the current one. If none is registered, a new empty
     * map is registered under the name and a load starts. When the LOADED broadcast for
     * currentFile arrives, this method runs again and takes whatever map is registered under the
     * name at that point.
     */
    private void selectCache(String fileName, boolean merge) {
        final String fFileName = fileName;
        AudioCacheMap newCache = getCache(fFileName);

        if (newCache == null) {
            // A new map holds up to defaultCacheSize() entries and reports deletions through
            // deleteCallback.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(fFileName, cache);
            loadFile(fFileName);
        } else {
            // A map taken from the registry may have been built elsewhere, so this service's
            // callbacks are attached before it becomes the cache.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // The old items are merged into the selected map only on request, and only when a
            // different map object exists. Merging a map into itself is skipped.
            if (merge && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = fileName;
    }

    /**
     * An empty name does nothing, and a null name throws. With no cache, the file is selected
     * without merging. The same name as now does nothing. Switching from no file merges the items
     * gathered before any file was chosen into the named map. Switching from another file saves
     * that file first, then selects the new one without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(currentFile)) {
                    if ((currentFile != null) && (currentFile.length() > 0)) {
                        saveCurrent();
                    } else {
                        selectCache(fileName, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Both stamps start at 0, so a new service reports no unsaved changes until something sets
     * lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. Adding a URL that is already present leaves the set unchanged.
     */
    private void markQueued(String fromUri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    /**
     * False for a null URL or when no set exists.
     */
    final boolean isQueued(String fromUri) {
        return (queuedUrls != null) && (fromUri != null) && (queuedUrls.contains(fromUri));
    }

    /**
     * Plain request: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * A quiet, ongoing notification with a download icon. setOnlyAlertOnce keeps frequent progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already queued, already on disk, or handed to FileDownloader.
     * Returns false when there is no cache, the URL is null or empty, or storage is unavailable.
     * The outcome arrives later at FileDownloaderReceiver, or at AudioCacheUpdaterReceiver when
     * the request was made for another map file.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // A repeat request returns before touching the foreground counter, so duplicates do not
        // raise it.
        boolean isQueued = isQueued(fromUri);

        if (isQueued) {
            return true;
        }

        // Add to foreground service
        Notification notification = getNotificationBuilder().setContentText("").build();

        // The counter goes up before any check. Each exit below either leaves it raised for a
        // receiver to lower after the download, or lowers it at once through
        // endDownloadForeground.
        startDownloadForeground(notification);

        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                boolean isCached = cache.isCached(fromUri);

                // A cached entry is trusted only if its file still exists. If the file is missing,
                // the code falls through and downloads it again.
                if (!overwrite && isCached) {
                    // Check file exists, just in case it's been deleted
                    String fCachePath = cache.getFilePath(fromUri);
                    File checkFile = new File(fCachePath);

                    if (checkFile.exists()) {
                        // Nothing was dispatched, so the item becomes READY, ALREADY_IN_CACHE is
                        // sent and the counter is lowered.
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, fCachePath);
                        endDownloadForeground();
                        return true;
                    }
                }
                // If storage is unavailable, control falls through to the final
                // endDownloadForeground and the method returns false.
                if (CacheSettings.isStorageAvailable()) {
                    // QUEUED is set before dispatch, so cancelDownload can act on the item right
                    // away.
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    File cacheDir = new File(cache.getDirectory());

                    // Creates the cache directory and any missing parents. An existing directory
                    // is left as it is.
                    cacheDir.mkdirs();

                    String fCacheFilename = cache.createFileName(fromUri);

                    // The new name is stored in the map before getFilePath is called below, so the
                    // TO_PATH sent to the downloader is read after the item has it.
                    cache.setFileName(fromUri, fCacheFilename);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                    intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", autoplay);
                    // currentFile goes out as AUDIO_CACHE_FILENAME. FileDownloaderReceiver reads
                    // the same extra from the downloader's broadcasts and compares it with
                    // currentFile to tell which map file a result belongs to.
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev704580.app802972.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);

                    startService(intent);

                    // The URL is marked only after dispatch. The receivers remove it again when
                    // the download finishes, is cancelled or fails.
                    markQueued(fromUri);

                    return true;
                }
            }
        }
        // Reached with no cache, an empty URL, or no storage. The counter raised above is lowered
        // again.
        endDownloadForeground();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a CANCEL. The counter and the queue are not
     * touched here; FileDownloaderReceiver handles them when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.CacheState status = cache.getStatus(fromUri);

                if ((status == CacheItem.CacheState.QUEUED)
                        || (status == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("com.mivorio.dev704580.app802972.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.AUDIO_CACHE_FILENAME", currentFile);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is cached, even before the file is
     * gone and even when its path is empty. An existing file is deleted by a FileDeleteTask. A
     * missing file only has its map flags reset, and no broadcast is sent.
     */
    public final boolean deleteCache(final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (CacheSettings.isStorageAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getFilePath(fromUri);

                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);

                        if (file.exists()) {
                            // The listener reads the service's cache field when it runs. On
                            // success the item becomes uncached and READY and DELETED is
                            // broadcast. On failure an error naming the path is broadcast.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        cache.setCached(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file,
                                                        path));
                                    }
                                }
                            }).execute(new String[]{path});
                        } else {
                            // The file is already gone, so only the map is updated, with no
                            // broadcast.
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final String getCurrentFile() {
        return currentFile;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no cache, for example after
     * onDestroy.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty());
    }

    /**
     * isTracked is true for any URL the map holds. isCached is true only for one the map marks as
     * downloaded.
     */
    public final boolean isTracked(String fromUri) {
        return ((cache != null) && cache.contains(fromUri));
    }

    public final boolean isCached(String fromUri) {
        return ((cache != null) && cache.isCached(fromUri));
    }

    /**
     * These setters do nothing when there is no cache.
     */
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setCached(fromUri, downloaded);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Both getters return "" when there is no cache.
     */
    public final String getFilePath(String fromUri) {
        return ((cache != null) ? cache.getFilePath(fromUri) : "");
    }

    public final String getLocalFileName(String fromUri) {
        return ((cache != null) ? cache.getFileName(fromUri) : "");
    }

    /**
     * Handles the loader's broadcasts. MERGE_AND_DELETE tells a loadAndMerge result apart from a
     * plain load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");

                if ((fileName != null) && (fileName.length() > 0)) {
                    // Merge path: the other file's map takes in the current items, becomes the
                    // current map, and its own file is removed.
                    if (intent.getBooleanExtra("com.mivorio.dev704580.app802972.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;

                        if ((fileName.length() > 0) && !fileName.equals(currentFile)) {
                            // Merge into current
                            AudioCacheMap otherCache = AudioCacheService.getCache(fileName);

                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteCallback = deleteCallback;
                                    otherCache.statusListener = statusListener;
                                    if ((otherCache != cache) && (cache != null)) {
                                        otherCache.merge(cache);
                                    }
                                    cache = otherCache;
                                    registerCache(currentFile, cache);
                                }

                                // Delete file
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    // The result of the delete is not used.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(new String[]{path});
                                }

                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(fileName);
                                }

                                changed = true;
                            }
                        }
                        // Setting the change stamp makes the next saveIfChanged write the merged
                        // map under currentFile.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load takes effect only if its file is still current. Otherwise
                        // the broadcast is ignored.
                        if (fileName.equals(currentFile)) {
                            // selectCache now finds the loaded map in the registry and merges the
                            // items held in memory into it.
                            selectCache(fileName, true);

                            if (fileName.equals(queuedLoad)) {
                                queuedLoad = "";
                            }
                            // Stamped so that the merged items are written by the next save.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancel and error reports are passed on only when they match loadingFile, so
                // reports from an older load are dropped.
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");

                if ((fileName != null) && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");

                // A missing file for a merge is only stored as not found, with no error broadcast.
                // A missing file for a plain load is reported.
                if (intent.getBooleanExtra("com.mivorio.dev704580.app802972.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");

                // Errors from merge loads are not reported.
                if (!intent.getBooleanExtra("com.mivorio.dev704580.app802972.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes clears savingFile and then starts any queued load. Only SAVED
     * sets lastSaveTime, so after a cancel or an error hasUnsavedChanges stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");

                // Reports for a name other than the save in progress are ignored.
                if ((fileName != null) && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);

                    savingFile = "";
                    // The queued load waits for the save to finish, so the file is read only after
                    // this save has run.
                    if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");

                if ((fileName != null) && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. isCurrentFile is true when the result belongs to the
     * current map file. Results for other files are still handled when the current map tracks the
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = ((fileName != null) && fileName.equals(currentFile));

            // The URL is marked queued again, so the later DOWNLOADED, CANCELLED or ERROR
            // broadcast lowers the foreground counter.
            if ("com.mivorio.dev704580.app802972.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        markQueued(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // After the download, the item is marked cached and DOWNLOADED, autoplay fires if
            // requested, and the foreground bookkeeping is closed.
            if ("com.mivorio.dev704580.app802972.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.TO_PATH");

                        // Mark as cached, download finished
                        cache.setCached(fromUri, true);

                        // Set status to downloaded
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // A PendingIntent that has already been cancelled is skipped without
                        // error.
                        if (intent.getBooleanExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT");

                            try {
                                if (autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) { // Ignore
                            }
                        }
                        // Worked out before the URL leaves the queue, because removing it first
                        // would make isQueued return false.
                        boolean isForeground = isCurrentFile || isQueued(fromUri);

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        // Listeners get DOWNLOADED before the counter drops and before any save or
                        // stopForeground.
                        broadcastDownloaded(fromUri, toPath);
                        if (isForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download made for another map file is passed to AudioCacheUpdater, which
                    // records it in that file. All the downloader's extras are copied, then the
                    // file name, KEY and PATH are set. The updater's reply arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.TO_PATH");

                        if ((fileName != null) && !fileName.isEmpty() &&
                            (fromUri != null) && !fromUri.isEmpty() &&
                            (toPath != null) && !toPath.isEmpty()) {
                            Intent storeAndMapIntent = new Intent("com.mivorio.dev704580.app802972.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                storeAndMapIntent.putExtras(intent.getExtras());
                            }
                            storeAndMapIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            storeAndMapIntent.putExtra("com.mivorio.dev704580.app802972.extra.KEY", fromUri);
                            storeAndMapIntent.putExtra("com.mivorio.dev704580.app802972.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, storeAndMapIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only redraws the notification. The item's status is not changed.
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // Missing values default to 0.
                        long progress = intent.getLongExtra("com.mivorio.dev704580.app802972.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev704580.app802972.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.TO_PATH");
                        String fileBaseName = "";

                        if (toPath != null) {
                            // Takes the text after the last '/' or, failing that, the last '\\'.
                            // For example, "/data/cache/track.mp3" gives "track.mp3", and a path
                            // with no separator is used whole.
                            int slash = toPath.lastIndexOf('/');

                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileBaseName = toPath.substring(slash + 1);
                            } else {
                                fileBaseName = toPath;
                            }
                        }

                        // The byte counts are cast to int for the bar. For example, 1,048,576 of
                        // 4,194,304 bytes shows the bar a quarter full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileBaseName)
                                .setProgress((int) total, (int) progress, false).build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The status becomes CANCELLED. The URL leaves the queue and the counter drops
                // only for the current file or a queued URL.
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.FileDownloader.broadcast.ERROR".equals(action)) {
                // The status becomes ERROR, and a non-empty ERROR_MESSAGE is passed on through the
                // one-argument overload, which puts it in the FILE extra. Without a message a
                // blank error is sent. Queue and counter are handled as for a cancel.
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            AudioCacheService.this.broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads recorded in another map file. SAVED fires
     * autoplay and always broadcasts DOWNLOADED. All three replies lower the counter only for URLs
     * that are still queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.KEY");

                if (fromUri != null && !fromUri.isEmpty()) {
                    String toPath = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT");

                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) { // Ignore
                        }
                    }
                    // The URL is still queued only when FileDownloaderReceiver skipped its own
                    // bookkeeping because the current map did not track it. In that case the
                    // counter is lowered here, so it drops once for each download.
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates change no status and send no broadcast. They only
                // clear the queue entry and lower the counter.
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.KEY");

                if ((fromUri != null) && !fromUri.isEmpty()) {
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.KEY");

                if ((fromUri != null) && !fromUri.isEmpty()) {
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast in this class goes through it, so only receivers in this
     * process see them.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalListener;

    /**
     * Sets up the notification channel, makes sure a map exists with the status listener attached,
     * and registers the four receivers. savingFile and loadingFile are reset to "" as each
     * receiver is registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on, and a notification posted there must name
        // one. The channel is created before any startForeground call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only if it is null or the
        // shared EMPTY map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // The null checks register each receiver only once.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev704580.app802972.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.mivorio.dev704580.app802972.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev704580.app802972.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev704580.app802972.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev704580.app802972.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev704580.app802972.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.mivorio.dev704580.app802972.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev704580.app802972.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev704580.app802972.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.mivorio.dev704580.app802972.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev704580.app802972.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts. It turns a delete result into a
     * DELETED broadcast or an error naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Declared after deleteCallback because field initializers run in order, so the callback
     * exists when this map is built. statusListener is declared later and is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Each status change stamps lastChangeTime, so a later saveIfChanged will write the map, and
     * is rebroadcast as STATUS_CHANGE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Every start intent must carry an action, since action.equals is called on it.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        String fileName;

        action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save cache
            fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. For example, a save with no name while
            // currentFile is "a" saves "a".
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // Skips the save only when ONLY_IF_CHANGED is true and nothing has changed. Without
            // that flag the save always starts.
            if (!(intent.getBooleanExtra("com.mivorio.dev704580.app802972.extra.ONLY_IF_CHANGED", false) &&
                    !hasUnsavedChanges())) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load cache
            fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // loadFile ignores a name that is still empty.
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Download file
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }


        return START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered first, so later helper broadcasts are not handled. Resetting
     * savingFile lets the final saveIfChanged start. Afterwards the map is detached from this
     * service, and the cache field is null, so the public getters fall back to their empty
     * results.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast helpers below each send an intent with CATEGORY_DEFAULT through
     * broadcastManager.
     */
    final void broadcastDownloading(String fromUri, String filePath) {
        Intent downloadingIntent = new Intent();

        downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra("com.mivorio.dev704580.app802972.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent completeIntent = new Intent();

        completeIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        completeIntent.putExtra("com.mivorio.dev704580.app802972.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(completeIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent alreadyInCacheIntent = new Intent();

        alreadyInCacheIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        alreadyInCacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();

        loadedIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev704580.app802972.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();

        savedIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev704580.app802972.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev704580.app802972.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent deletedIntent = new Intent();

        deletedIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev704580.app802972.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * The status is sent as its enum name, so receivers rebuild it with valueOf. status must not
     * be null.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();

        statusIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev704580.app802972.extra.STATUS", status.name());
        statusIntent.putExtra("com.mivorio.dev704580.app802972.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sends an error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev704580.app802972.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String message) {
        // The message goes out in the file extra
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev704580.app802972.extra.FILE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike the one-argument form, this puts the text in ERROR_MESSAGE and the URL in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.mivorio.dev704580.app802972.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.mivorio.dev704580.app802972.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Capacity given to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Records the name as missing, so later loadAndMerge calls skip it. apply() writes the change
     * asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(
                    PREF_NAME, Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, or for a name that was never marked.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;

        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences(
                    PREF_NAME, Context.MODE_PRIVATE);

            if (settings != null) {
                notFound = settings.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Shared by the channel created in onCreate and the notification builder.
     */
    public static final String CHANNEL_ID = "audio_cache";
}
