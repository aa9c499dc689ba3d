/*
 * AsyncTask that deletes each path on a worker thread and hands the combined result to the
 * callback on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files named by its paths off the main thread and reports whether all went. */
public class AsyncFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public AsyncFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is tried. One false makes the result
            // false, and an empty path list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
