package com.soltazo.weapon;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then reports on it whether all of them are gone.
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path already gone counts as deleted. &= does not short-circuit, so later paths are
            // still tried after a failure; no paths gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
