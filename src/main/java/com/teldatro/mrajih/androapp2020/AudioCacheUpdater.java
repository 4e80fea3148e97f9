/*
 * Handles only the SET_DOWNLOADED action; any other intent returns with no broadcast. A map loaded
 * from the file is written back but never registered, so the registered maps never see it.
 */
package com.teldatro.mrajih.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: KEY is marked saved at
 * PATH with status DOWNLOADED in the map of AUDIO_CACHE_FILENAME (its registered map, else the file
 * read from private storage), and the file is written. SAVED, ERROR or CANCELLED follows, with the
 * extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.example.androapp2020.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.androapp2020.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes into the foreground with the saver's notification before any intent runs.
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                map = AudioCacheLoader.load(this, filename);
            // Path, saved flag and status are all set before the save, so the file holds the
            // finished state after a single write. For a registered map, setStatus also tells its
            // itemListener.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastFor(BROADCAST + result, intent));
    }
}
