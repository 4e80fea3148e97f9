/*
 * Runs a bound and started Android service that owns the audio download cache: an AudioCacheMap of
 * items for the current cache file, plus a static registry of maps keyed by file name. Commands
 * arrive as onStartCommand intents or through the CacheServiceApi methods. Work is handed to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, whose local broadcasts
 * come back to the four inner receivers. Those receivers update item status, the pending set and
 * the download counter, then re-broadcast results to clients through LocalBroadcastManager. The
 * service enters foreground mode for each queued download and leaves it when the counter reaches
 * zero, saving the current map then if it changed since the last save.
 */
package com.teldatro.mrajih.androapp2020;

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

public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * Registry of cache maps keyed by cache file name. It is static so it outlives any one service
     * instance, and putMap creates it lazily. The saver's intent carries only a file name, so
     * startSaver registers the map here first.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Time of the last item status change or completed load. hasChanges compares it with
     * lastSaveTime. Both start at zero, so a fresh service reports no changes until the first
     * status change.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file whose map is current, empty until setCurrent runs. Save and load
     * commands without a file name fall back to it, and downloader broadcasts are matched against
     * it.
     */
    String currentFile = "";
    /**
     * Name of the save in progress, or empty. startSaver skips a second save under the same name,
     * and the saver receiver acts only on broadcasts for this name.
     */
    private String savingName;
    private long lastSaveTime;

    /**
     * The same guard for loads: startLoader skips the name already loading, and the loader
     * receiver's CANCELLED, FILE_NOT_FOUND and ERROR handling acts only for this name.
     */
    private String loadingName;
    /**
     * A load to start once the running save ends. The saver receiver starts and clears it, and
     * startLoader clears it when that name is loaded directly.
     */
    private String pendingLoad = "";
    /**
     * URIs whose download is outstanding. The set is created on the first add and set back to null
     * when emptied, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads queued by startDownload while in foreground mode. Each finish handler
     * lowers it and clamps it at zero.
     */
    private int activeDownloads;

    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                sendDeleted(key, path);
            else
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Initial map, not registered under any name. onCreate replaces it only if it is null or the
     * shared empty map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Extra listener told of every status change after the broadcast is sent. It may be null.
     */
    private ItemListener statusListener;

    private ItemListener itemListener = new ItemListener() {
        @Override
        public void onItemStatus(String key, CacheItem.Status status) {
            // Every item status change stamps lastChangeTime, which marks the map as changed for
            // saveIfChanged. It then broadcasts STATUS_CHANGE and calls statusListener if one is
            // set.
            lastChangeTime = System.currentTimeMillis();
            sendStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onItemStatus(key, status);
            }
        }
    };

    /**
     * Each receiver field also records whether it is registered: onCreate registers a receiver
     * only when its field is null, and onDestroy unregisters it and nulls the field.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager broadcastManager;

    /**
     * A new ServiceBinder wrapping this service is returned on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process. Both incoming helper results and
        // outgoing client events go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id audio_cache must match the one in
        // getNotificationBuilder, and low importance with no lights, vibration or badge keeps
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // The field initializer has already made a map, so this only covers a null map or the
        // shared EMPTY_MAP, which is compared by identity.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP){
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Field initializers run in declaration order and itemListener is assigned after cacheMap,
        // so the listener can only be attached here.
        cacheMap.itemListener = itemListener;

        // One filter covers all five downloader actions, all handled by FileDownloaderReceiver.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.androapp2020.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // savingName is reset together with the registration, so no stale name blocks the first
        // save.
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.androapp2020.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.androapp2020.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.androapp2020.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingName = "";
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.androapp2020.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.androapp2020.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingName = "";
        }

        // Updater results carry the item key in KEY and its path in PATH, not in FROM_URI and
        // TO_PATH.
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.androapp2020.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.androapp2020.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.androapp2020.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is set to null, so none of their handlers,
        // which dereference cacheMap, run after that.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs before cacheMap is cleared because startSaver needs the map. savingName was
        // cleared just above, so the save is not skipped as a duplicate. Its SAVED reply goes
        // unheard because the saver receiver is already gone.
        saveIfChanged();
        // The map can stay in the static registry after this service ends, so its listeners are
        // detached to stop calls into a destroyed service.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch by action. START and SET_ITEM do nothing beyond starting the service, and
        // unknown actions are ignored.
        String action = intent.getAction();

        if (action.equals("com.example.androapp2020.AudioCache.action.START")) {
            // No action needed.
        } else if (action.equals("com.example.androapp2020.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
            // An empty or absent file name falls back to currentFile. If both are empty, save does
            // nothing, because startSaver ignores empty names.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true. Without it the
            // save always starts.
            if (!intent.getBooleanExtra("com.example.androapp2020.extra.ONLY_IF_CHANGED", false) || hasChanges())
                save(filename);
        } else if (action.equals("com.example.androapp2020.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
            // Same fallback as SAVE_CACHE. startLoader ignores an empty result.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.example.androapp2020.AudioCache.action.SET_ITEM")) {
            // No action needed.
        } else if (action.equals("com.example.androapp2020.AudioCache.action.DOWNLOAD")) {
            // The return value of startDownload is dropped, so a refused download is not reported
            // back to the sender here.
            startDownload(intent.getStringExtra("com.example.androapp2020.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.androapp2020.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.androapp2020.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.androapp2020.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not recreate the service to redeliver these
        // commands if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    final void startLoader(String filename) {
        // Empty names are ignored, and a name already loading is not started twice. loadingName is
        // set before the loader starts and is cleared by the loader receiver. Only the file name
        // travels in the intent.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
            loadingName = filename;
            startService(intent);
            // Loading the deferred name directly makes the deferred request unnecessary.
            if (filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    final boolean isPending(String fromUri) {
        // Null-safe: returns false when there is no set or no URI.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name. A null map or an empty name does nothing.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    final void sendStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string.
        intent.putExtra("com.example.androapp2020.extra.STATUS", status.name());
        intent.putExtra("com.example.androapp2020.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load, save and cancel events name the cache file in FILENAME.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A general error with no item: FILE is the empty string, unlike sendErrorFor, which names the
     * item and carries a message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Item events carry the source URI in FROM_URI and the cache file path in TO_PATH.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.androapp2020.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.androapp2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.androapp2020.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the current map to the one registered under newCurrent. If none is registered, a
     * fresh empty map is created, registered and filled by starting a load, and the old map is not
     * merged whatever merge says. For an empty or null name, getMap returns null and both putMap
     * and startLoader ignore the name, so the result is an unregistered empty map.
     */
    final void setCurrent(String newCurrent, boolean merge) {
        AudioCacheMap nextMap = getMap(newCurrent);
        if (nextMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            putMap(newCurrent, cacheMap);
            startLoader(newCurrent);
        } else {
            nextMap.mapListener = mapListener;
            nextMap.itemListener = itemListener;
            // When merging, the entries of the map being left are merged into the registered one,
            // unless both are the same object.
            if (merge && cacheMap != null && nextMap != cacheMap) {
                nextMap.mergeFrom(cacheMap);
            }
            cacheMap = nextMap;
        }
        currentFile = newCurrent;
    }

    /**
     * A URI already pending returns true without being counted again. Foreground is entered only
     * for a download that is queued, which is then pending. The finish handlers in both receivers
     * lower the counter, clamp it at zero, and leave foreground once it reaches zero.
     */
    @Override
    public final boolean startDownload(final String fromUri, boolean overwrite,
                                 boolean autoPlay, PendingIntent onCompletionAction) {
        if (isPending(fromUri))
            return true;

        // This is checked after isPending, so a pending URI still returns true even when there is
        // no map.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;

        // Without overwrite, a cached item whose file still exists is marked READY and reported as
        // ALREADY_IN_CACHE instead of being downloaded. A cached entry whose file is gone falls
        // through to a new download.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            if (new File(toPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                sendAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // With no connection nothing changes and false is returned. The counter and foreground
        // mode are touched only on this path.
        if (ConnectivityCheck.isConnected()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // The counter is raised before startForeground so the finish handlers' decrement pairs
            // with it. All downloads share one notification id, which PROGRESS updates replace in
            // place.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The cache directory is created before the path is made, and mkdirs does nothing if
            // it already exists.
            new File(cacheMap.getDirectory()).mkdirs();

            // A new path is made for each download, replacing any stored one.
            String path = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.androapp2020.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.example.androapp2020.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.androapp2020.extra.AUTOPLAY", autoPlay);
            // The current cache file name travels with the download. FileDownloaderReceiver
            // compares the AUDIO_CACHE_FILENAME extra of downloader broadcasts with currentFile to
            // decide whether a result belongs to the current map.
            intent.putExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.example.androapp2020.extra.TIMESTAMP", System.currentTimeMillis());
            if (onCompletionAction != null)
                intent.putExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT", onCompletionAction);
            // The downloader is always told not to overwrite. The overwrite parameter only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.example.androapp2020.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.androapp2020.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            startService(intent);
            // The URI is marked pending only after the downloader is started. A second call for
            // the same URI now returns true at the top.
            addPending(fromUri);
            return true;
        }

        return false;
    }

    @Override
    public final boolean download(String url) {
        // A plain download: no overwrite, no autoplay and no completion action.
        return startDownload(url, false, false, null);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void setSaved(String fromUri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(fromUri, saved);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Without a map, getItem returns CacheItem.empty() and getPath returns the empty string
        // rather than null.
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.hasItem(fromUri);
        else
            return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        else
            return false;
    }

    @Override
    public final String getPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        else
            return "";
    }

    @Override
    public final boolean delete(final String fromUri) {
        // Returns true for any cached item, including when the stored path is empty and nothing is
        // done, and before the asynchronous delete has finished. Returns false when there is no
        // map, the URI is empty or the item is not cached.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The map is captured so the callback updates the map that held the item,
                        // even if cacheMap is switched or cleared before the task ends.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // The item stays in the map, now unsaved and READY,
                                        // even once this service is destroyed.
                                        if (success) {
                                            map.setSaved(fromUri, false);
                                            map.setStatus(fromUri, CacheItem.Status.READY);
                                            sendDeleted(fromUri, path);
                                        } else {
                                            sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        task.execute(path);
                    } else {
                        // A file that is already missing counts as deleted at once: the item is
                        // marked unsaved and READY, with no DELETED broadcast.
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // A save already running under this name is not restarted. The map is registered
                // under the name before the saver starts, since the intent carries only the name.
                if (!filename.equals(savingName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putMap(filename, map);
                    intent.putExtra("com.example.androapp2020.extra.FILENAME", filename);
                    savingName = filename;
                    // ContextCompat starts the saver as a foreground service on API 26 and above,
                    // and as a plain service below that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored. The ConcurrentHashMap is
     * created on first use.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created or an unknown name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile only when a status change or load came after the
     * last completed save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * filename must not be null here, since length() is called on it. The flag lives in private
     * SharedPreferences named after this class, under notfound_ plus the file name, and defaults
     * to false.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Sets the flag that wasNotFound reads. apply updates memory at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The check compares times: with lastChangeTime 1000 and lastSaveTime 900 there are changes;
     * after a SAVED broadcast stamps 1200 there are none until another change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification and every progress update. The channel
     * id matches the one created in onCreate, and setOnlyAlertOnce keeps repeated progress updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles saver results only for the name in savingName, so replies for other saves are
     * ignored. Each outcome clears savingName and then starts any deferred load. Only SAVED
     * updates lastSaveTime, so after a cancel or an error hasChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved(filename);
                    savingName = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    sendCancelled(filename);
                    savingName = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    sendError();
                    savingName = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load arrive here. With MERGE_AND_DELETE, a map loaded under another file name
     * absorbs the current entries and its file is removed. Otherwise a load counts only when it is
     * for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean handled = false;

                    // Merge branch: the map registered under filename absorbs the current map's
                    // entries, becomes current and is registered under currentFile. The source
                    // file in the app's files directory is then deleted, marked not found so
                    // wasNotFound reports it, and dropped from the registry.
                    if (intent.getBooleanExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentFile)) {
                            final AudioCacheMap localMap = AudioCacheService.getMap(filename);
                            if (localMap != null) {
                                localMap.mapListener = mapListener;
                                localMap.itemListener = itemListener;
                                if (localMap != cacheMap && cacheMap != null) {
                                    localMap.mergeFrom(cacheMap);
                                }
                                cacheMap = localMap;
                                AudioCacheService.putMap(currentFile, cacheMap);

                                FileDeleteTask.DeleteListener listener = new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // The result of deleting the merged file is not used.
                                    }
                                };
                                File fileToBeDeleted = getFileStreamPath(filename);
                                final String fileToBeDeletedPath = fileToBeDeleted.getAbsolutePath();
                                if (fileToBeDeleted.exists()) {
                                    new FileDeleteTask(listener).execute(fileToBeDeletedPath);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                handled = true;
                            }
                        }

                        // Stamping lastChangeTime makes the next saveIfChanged write the merged
                        // map under currentFile. Nothing is sent when the name is current or no
                        // map is registered for it.
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Ordinary load of the current file: setCurrent with merge picks up the
                        // registered map and merges the old current entries into it if it is a
                        // different object. loadingName is cleared so the same file can be loaded
                        // again.
                        setCurrent(filename, true);
                        if (filename.equals(pendingLoad))
                            pendingLoad = "";
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    sendCancelled(filename);
                    loadingName = "";
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                // For a merge source, a missing file is only recorded with markNotFound, which
                // ignores a null name. Otherwise a matching load reports a general error.
                if (intent.getBooleanExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingName)) {
                        sendError();
                        loadingName = "";
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
                // Errors while loading a merge source are ignored.
                if (!intent.getBooleanExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingName)) {
                        sendError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that finished for a cache file other than
     * the current one. Here only URIs still pending lower the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.androapp2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.androapp2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.androapp2020.extra.PATH");

                    // The completion action fires only when AUTOPLAY is set, and a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false)) {
                        PendingIntent onCompletionAction =
                                intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT");
                        if (onCompletionAction != null) {
                            try {
                                onCompletionAction.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A still-pending URI is finished here: it is removed, reported and counted
                    // down. At zero the counter is clamped, any unsaved changes are saved, and
                    // stopForeground(true) removes the notification.
                    if (fromUri != null && isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(fromUri, toPath);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // When the URI is not pending, only the DOWNLOADED broadcast is sent, with
                        // no change to the counter.
                        sendDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results from the updater send no broadcast to clients. They
                // only release pending URIs and the counter.
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.androapp2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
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

    /**
     * Handles downloader progress and results. same is true when the download was started for the
     * current cache file; otherwise a broadcast applies to the current map only if that map
     * already holds the URI. Handlers dereference cacheMap directly, which is safe to do while
     * registered because onDestroy unregisters before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME");
            boolean same = filename != null && filename.equals(currentFile);

            if ("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING adds the URI to the pending set without raising activeDownloads.
                    // When such a download finishes, the decrement would take the counter from 0
                    // to -1, and the clamp resets it to 0.
                    if (same || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }

            // This is a plain if rather than else if, but the actions differ, so at most one of
            // the two branches runs.
            if ("com.example.androapp2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (same || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                        // A finished download is marked saved and DOWNLOADED before autoplay and
                        // before the broadcasts.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.androapp2020.extra.AUTOPLAY", false)) {
                            PendingIntent onCompletionAction =
                                    intent.getParcelableExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT");
                            if (onCompletionAction != null) {
                                try {
                                    onCompletionAction.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // stopBusy is computed before the URI leaves the pending set. After
                        // removal, isPending would be false and the counter would never drop.
                        boolean stopBusy = same || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(fromUri, toPath);

                        if (stopBusy) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is handed to AudioCacheUpdater
                    // with the downloader's extras plus KEY, PATH and the file name. Example: a
                    // download starts while current is a and finishes after a switch to b. If b's
                    // map holds the URI, the block above finishes it and the updater's SAVED only
                    // rebroadcasts DOWNLOADED. Otherwise the URI stays pending and the updater
                    // receiver finishes it.
                    if (!same) {
                        String toPath = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent service = new Intent("com.example.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            service.putExtras(intent.getExtras());
                            service.putExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", filename);
                            service.putExtra("com.example.androapp2020.extra.KEY", fromUri);
                            service.putExtra("com.example.androapp2020.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (same || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to zero.
                        long bytes = intent.getLongExtra("com.example.androapp2020.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.androapp2020.extra.TOTAL_BYTES", 0);
                        String name = intent.getStringExtra("com.example.androapp2020.extra.TO_PATH");
                        // The notification shows only the file name: the text after the last '/',
                        // or after the last backslash if there is no '/'. For /data/cache/song.mp3
                        // it is song.mp3. A path ending in a separator gives an empty name, and so
                        // does a null path.
                        if (name != null) {
                            int ix = name.lastIndexOf('/');
                            if (ix < 0)
                                ix = name.lastIndexOf('\\');
                            if (ix >= 0) {
                                if (name.length() > ix + 1)
                                    name = name.substring(ix + 1);
                                else
                                    name = "";
                            }
                        } else {
                            name = "";
                        }

                        // Both counts are narrowed to int, so values above Integer.MAX_VALUE wrap.
                        // Notifying with the foreground id replaces the foreground notification in
                        // place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.androapp2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (same || cacheMap.hasItem(fromUri)) {
                        // CANCELLED and ERROR first record the status, then release the URI and
                        // the counter if the download was for the current file or is pending. A
                        // download for the current file lowers the counter even when it was not
                        // pending.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean stopBusy = same || isPending(fromUri);
                        if (stopBusy) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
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
            } else if ("com.example.androapp2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (same || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // The error text from the downloader is sent in the ERROR_MESSAGE extra of
                        // the broadcast, and the item's key in FILE.
                        String errorMessage = intent.getStringExtra("com.example.androapp2020.extra.ERROR_MESSAGE");
                        // With a non-empty message the error names the item. Otherwise a general
                        // error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendErrorFor(fromUri, errorMessage);
                        } else
                            sendError();
                        boolean stopBusy = same || isPending(fromUri);
                        if (stopBusy) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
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
}
