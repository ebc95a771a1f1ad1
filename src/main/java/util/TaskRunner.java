/*
 * Runs the given AsyncTask on the shared thread pool rather than the default serial executor, so
 * several tasks can run at once.
 */
package util;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

/**
 * Starts background tasks. The task runs off the calling thread, and its onPostExecute is called
 * on the main thread.
 */
public final class TaskRunner {
    private TaskRunner() {}

    public static <Params, Result> void execute(@NonNull AsyncTask<Params, ?, Result> task,
            Params[] params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
