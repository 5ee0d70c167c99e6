/*
 * Background task base class that registers itself with the application before it runs and
 * unregisters when it finishes or is cancelled. The host activity is kept in a static field shared
 * by every task. Call attach or setActivity before execute, so that onPreExecute registers the
 * task under the right activity.
 */
package eu.valriza.tools.torch.tools;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class ActivityTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {

    /**
     * Static, so setting it through any one task changes it for all tasks, including ones already
     * running.
     */
    protected static Activity currentActivity;

    protected Handler handler;

    protected TMApplication application;

    protected void onActivitySet(Activity newActivity) {}

    protected void onNoActivity() {}

    protected void onActivityReady(Activity activity, Handler mainHandler) {}

    public void setActivity(Activity newActivity) {
        currentActivity = newActivity;
        if (currentActivity != null) {
            onActivitySet(newActivity);
        }
    }

    public void attach(Activity activity, Handler mainHandler) {
        currentActivity = activity;
        handler = mainHandler;
        if (currentActivity == null) {
            onNoActivity();
        } else {
            onActivityReady(activity, mainHandler);
        }
    }

    @Override
    protected void onCancelled() {
        application.removeTask(this);
    }

    @Override
    protected void onPostExecute(TResult result) {
        application.removeTask(this);
    }

    @Override
    protected void onPreExecute() {
        application.addTask(currentActivity, this);
    }
}
