/*
 * Deletes the first given path with File.delete on the AsyncTask background thread, then passes
 * the boolean to the listener from onPostExecute, which runs on the main thread.
 */
package com.prilato.hazimra3ed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onResult(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Needs at least one path and ignores the rest; delete gives false when nothing was
        // removed, such as for a missing path.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
