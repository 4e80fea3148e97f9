/*
 * Told by AudioCacheMap.setStatus of each status stored for a key.
 */
package com.teldatro.mrajih.androapp2020;

public interface ItemListener {
    void onItemStatus(String key, CacheItem.Status status);
}
