package com.lorridex.ngitungcintaDJ;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= rather than && so one failed delete does not skip the rest, but it makes the
            // result false; with no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
