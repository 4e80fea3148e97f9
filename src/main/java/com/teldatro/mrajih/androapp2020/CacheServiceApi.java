/*
 * Every call is keyed by the source URI of an item. startDownload carries overwrite, autoplay and
 * completion options, while download takes only a URL and returns a boolean.
 */
package com.teldatro.mrajih.androapp2020;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls on it.
 */
public interface CacheServiceApi {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onCompletionAction);

    boolean download(String url);

    void setStatus(String fromUri, CacheItem.Status status);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    boolean delete(String fromUri);
}
