package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback on the main thread. */
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** @param result the file is gone */
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public AsyncDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
