package net.talvivex.mlandma.adam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Callback for the result of a deletion.
     */
    public interface FileDeleteCallback
    {
        /**
         * @param success whether the file was deleted
         */
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onDeleteFinished(success);
    }
}
