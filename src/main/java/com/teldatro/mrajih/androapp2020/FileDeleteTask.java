/*
 * Only the first path given to execute is deleted. The listener gets false when the file was not
 * there or could not be removed.
 */
package com.teldatro.mrajih.androapp2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
