/*
 * Handles each intent on IntentService's worker thread. It first checks for an existing TO_PATH,
 * the HTTP status and the content type, then sends DOWNLOADING and copies the body to TO_PATH.part
 * with throttled PROGRESS broadcasts. Finally it renames the part file onto TO_PATH. Any
 * IOException deletes the part file and broadcasts ERROR with ERROR_MESSAGE. The cache services
 * also use broadcastFor.
 */
package com.teldatro.mrajih.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time on a worker thread. DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR or CANCELLED are broadcast locally, each with every extra the download
 * was started with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.example.androapp2020.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.androapp2020.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set when the service is stopped; the download in flight then ends as CANCELLED.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A local broadcast of the given action with category DEFAULT and every extra of the intent
     * that started the service.
     */
    static Intent broadcastFor(String action, Intent started) {
        // Carries CATEGORY_DEFAULT, so only receivers whose filters list that category match it.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(started);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onHandleIntent only after onCreate, so this is always set before any
        // download starts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The bytes go to a part file first, so that TO_PATH never holds a partial download.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE, which defaults to false, an existing target ends as ERROR before
            // any connection is made.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
                throw new IOException("File exists: " + target);
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any 2xx passes: 206 / 100 is 2, while 304 / 100 is 3 and fails.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared: text/html; charset=UTF-8 becomes
            // text/html. With no list or no Content-Type header, nothing is rejected.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type: " + type);

            // Sent only once every check has passed, so an early ERROR comes with no DOWNLOADING
            // before it.
            broadcaster.sendBroadcast(broadcastFor(BROADCAST + "DOWNLOADING", intent));
            // Is -1 when the server sends no length, and goes out as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a stop ends the copy after at most one
                // more 8 KB chunk. A read returning -1 ends it normally.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most one PROGRESS every 250 ms, however small the chunks are.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        sendProgress(intent, bytes, total);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                broadcaster.sendBroadcast(broadcastFor(BROADCAST + "CANCELLED", intent));
                return;
            }
            // A final PROGRESS reports the full byte count even when the last throttled one is
            // older.
            sendProgress(intent, bytes, total);
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + target);
            broadcaster.sendBroadcast(broadcastFor(BROADCAST + "DOWNLOADED", intent));
        } catch (IOException e) {
            part.delete();
            broadcaster.sendBroadcast(broadcastFor(BROADCAST + "ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendProgress(Intent intent, long bytes, long total) {
        broadcaster.sendBroadcast(broadcastFor(BROADCAST + "PROGRESS", intent)
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }
}
