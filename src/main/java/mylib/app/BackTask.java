/*
 * Runs a task's back half on AsyncTask's thread pool and then its front half on the UI thread.
 * post wraps the task in a weak reference and starts a new BackFrontAsyncTask; doInBackground
 * calls runBack and passes the same array to onPostExecute, which calls runFront. Both steps are
 * timed.
 */
package mylib.app;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class BackTask {
    private static class BackFrontAsyncTask extends AsyncTask<WeakReference<BackFrontTask>, Integer, WeakReference<BackFrontTask>[]> {
        /**
         * Holds the task until its front half has run; the weak references alone let a garbage
         * collection drop the front half of a task nobody else holds.
         */
        private BackFrontTask held;

        @Override
        protected void onPostExecute(WeakReference<BackFrontTask>[] result) {
            if (result != null) {
                for (WeakReference<BackFrontTask> task_ref : result) {
                    // The references are weak; held keeps this AsyncTask's task alive.
                    BackFrontTask task = task_ref == null ? null : task_ref.get();
                    if (task != null) {
                        long t1 = System.currentTimeMillis();
                        task.runFront();
                        long t2 = System.currentTimeMillis();
                        // Front work over 300 ms on the UI thread is logged as a warning, while
                        // back work is logged at debug level whatever its length.
                        if (t2 - t1 > 300) {
                            MyLog.LOGW(String.format("[front: %d] %s", (t2 - t1), task.toString()));
                        }
                    }
                }
            }
        }

        @Override
        protected WeakReference<BackFrontTask>[] doInBackground(WeakReference<BackFrontTask>[] params) {
            // Null arrays, null references and tasks already collected are skipped.
            if (params != null) {
                for (WeakReference<BackFrontTask> task_ref : params) {
                    BackFrontTask task = task_ref == null ? null : task_ref.get();
                    if (task != null) {
                        long t1 = System.currentTimeMillis();
                        task.runBack();
                        long t2 = System.currentTimeMillis();

                        MyLog.LOGD(String.format("[back: %d] %s", (t2 - t1), task.toString()));
                    }
                }
            }
            // Returning the input gives onPostExecute the same references, so runFront runs on the
            // tasks whose runBack just ran.
            return params;
        }
    }

    public static void post(BackFrontTask task) {
        if (task != null) {
            BackFrontAsyncTask t = new BackFrontAsyncTask();
            // Set before execution starts, so the task is held for the whole run.
            t.held = task;
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new WeakReference<>(task));
        }
    }
}
