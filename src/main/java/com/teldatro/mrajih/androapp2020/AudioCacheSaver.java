/*
 * Runs on an IntentService worker in the foreground: onCreate posts the saving notification before
 * any intent is handled. Each intent writes the map registered under FILENAME, or broadcasts ERROR
 * when none is registered. save is shared with AudioCacheUpdater.
 */
package com.teldatro.mrajih.androapp2020;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that file in the app's
 * private files, then broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.example.androapp2020.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go into the foreground, here on
     * AudioCacheService's channel.
     */
    static void enterForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // The notification id comes from resources. AudioCacheUpdater goes into the foreground
        // through this same method and so reuses the id.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, and the stream is closed even
        // when writing fails.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        // A destroy during a save still lets the write finish, but the result is reported as
        // CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.androapp2020.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Stays ERROR when no map is registered under filename or when the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastFor(BROADCAST + result, intent));
    }
}
