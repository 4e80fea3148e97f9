/*
 * Runs on IntentService's worker thread, one intent at a time. The file is read in full. The map
 * is registered only if the service was not destroyed meanwhile, and the outcome is broadcast
 * locally through FileDownloader.broadcastFor. load is shared with AudioCacheUpdater, which reads
 * a cache file without registering it.
 */
package com.teldatro.mrajih.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files into a new map and registers it with
 * AudioCacheService.putMap, then broadcasts LOADED; else FILE_NOT_FOUND, ERROR or CANCELLED. Each
 * broadcast carries the extras it was started with (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example.androapp2020.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the private file into a map with no listener, and closes the stream even when reading
     * fails. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        // A destroy during a load turns the result into CANCELLED and keeps the map unregistered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = load(this, filename);
            result = cancelled ? "CANCELLED" : "LOADED";
            if (!cancelled)
                AudioCacheService.putMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastFor(BROADCAST + result, intent));
    }
}
