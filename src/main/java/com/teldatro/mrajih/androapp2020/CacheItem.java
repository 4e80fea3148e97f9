/*
 * Fields are volatile because they are read and written on different threads. An empty path means
 * there is no file yet, and empty() returns a fresh item on each call.
 */
package com.teldatro.mrajih.androapp2020;

/**
 * One URI of the audio cache: the path of its file, whether the file was saved there, its status
 * and its download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile String path = "";
    volatile boolean saved;
    volatile Status status = Status.READY;
    volatile int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
