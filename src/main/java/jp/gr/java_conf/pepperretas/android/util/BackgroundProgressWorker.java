package jp.gr.java_conf.pepperretas.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.ContextThemeWrapper;

/**
 * <p>Encapsulates threaded work and displaying a progress dialog.</p> <p>Typical usage:</p>
 * <ol><li>Create a class that extends this class, an implements <code>doInBackground</code> 
 * and <code>onResult</code> methods.</li>
 * <li>Create an instance of this class passing an appropriate UI context, (an activity or
 * the app perhaps?), a "busy" message to be displayed to the user during threaded work,
 * and a handler from the UI thread (most likely the return value from <code>new Handler()</code>,
 * called in the UI thread).</li>
 * <li>Call the <code>execute</code> method, and be sure to set any configuration variables 
 * you'd like to pass into <code>doInBackground</code> as fields in the implementing class.</li>
 * <li>watch the return value pass to <code>onResult</code> get handled in the UI thread.</li> </ol>
 *
 */
public abstract class BackgroundProgressWorker<T_Param,T_Result> {

    /**
     * Only assigned and started in execute; each call to execute replaces it with a new thread.
     */
    private Thread workerThread;
    protected final Handler handler;

    private final ProgressDialog progressDialog;

    /**
     * @param context the context for the dialog.
     * @param theme the style for the dialog.
     * @param prompt the message displayed to the user while work is done.
     * @param handler the handler from the UI thread
     */
    public BackgroundProgressWorker(final Context context, int theme, String prompt, final Handler handler) {
        // preparing dialog and setting the prompt
        progressDialog = new ProgressDialog(new ContextThemeWrapper(context, theme));
        progressDialog.setMessage(prompt);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot close the spinner. It stays up until onWorkFinished dismisses it.
        progressDialog.setCancelable(false);

        this.handler = handler;
    }

    /**
     * Automatically called in the UI thread.
     */
    abstract public void onPreExecute();

    /**
     * Automatically called in the background worker thread.
     *
     * @param params the parameter passed from <code>execute</code>
     * @return the result to be passed to <code>onResult</code>.
     */
    abstract public T_Result doInBackground(T_Param... params);

    /**
     * Automatically called in the UI thread.
     *
     * @param result the return value from <code>doInBackground</code>
     */
    abstract public void onResult(T_Result result);

    /**
     * called to start the worker.
     *
     * @param params the parameter to be passed to <code>doInBackground</code>
     */
    public void execute(final T_Param ... params) {
        // The dialog and onPreExecute run on the calling thread, so execute must be called from
        // the UI thread.
        progressDialog.show();
        onPreExecute();

        // No thread group and no Runnable, because run is overridden. A 65536-byte stack is
        // requested, which the VM may treat as a hint.
        workerThread = new Thread(null, null, "BackgroundProgressWorker", 65536L) {
            public void run() {
                final T_Result result = doInBackground(params);
                // The result goes back through the handler, so onWorkFinished runs on the
                // handler's thread, not the worker.
                handler.post(new Runnable() {
                    public void run() {
                        onWorkFinished(result);
                    }
                });
            }
        };
        workerThread.start();
    }

    /**
     * Automatically called in the UI thread once <code>doInBackground()</code> has finished 
     * executing; calls onResult() and then dismisses the progress dialog.
     *
     * @param result the result returned from <code>doInBackground</code>
     */
    protected void onWorkFinished(T_Result result) {
        // onResult runs first. The dismiss is posted rather than run directly, so it comes after
        // any messages already queued, including those onResult posts.
        onResult(result);
        handler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        // Any exception from dismiss is ignored, so result delivery is not
                        // disturbed by the dialog's state.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ignored) {}
                    }
                }
            }
        });
    }
}
