/*
 * Keeps, for the app's lifetime, a map from an activity's canonical class name to the ActivityTask
 * objects registered for it, so tasks outlive a single activity instance. Activities call addTask
 * to register a task and onActivityRestore to hand tasks the new instance and its UI handler.
 * onActivitySaveState or onActivityExit detaches the tasks, and removeTask drops one. Because the
 * key is the class name, all instances of one activity class share a single task list.
 */
package eu.valriza.tools.torch.tools;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TMApplication extends android.app.Application
{
    // Activity to ActivityTasks
    private Map<String, List<ActivityTask<?, ?, ?>>> activityTasks = new HashMap<String, List<ActivityTask<?, ?, ?>>>();


    public void setActivityTasks(Activity activity)
    {
        // Passes the activity to the tasks registered for it
        List<ActivityTask<?, ?, ?>> allActivityTasks = activityTasks.get(activity.getClass().getCanonicalName());
        if (allActivityTasks != null)
            for (ActivityTask<?, ?, ?> activityTask : allActivityTasks)
                activityTask.setActivity(activity);
    }

    public void readyActivityTasks(Activity activity, Handler uiThreadHandler)
    {
        // Attaches the tasks registered for the activity
        List<ActivityTask<?, ?, ?>> allActivityTasks = activityTasks.get(activity.getClass().getCanonicalName());
        if (allActivityTasks != null)
            for (ActivityTask<?, ?, ?> activityTask : allActivityTasks)
                activityTask.attach(activity, uiThreadHandler);
    }

    public void addTask(Activity activity, ActivityTask<?, ?, ?> task)
    {
        // getCanonicalName is null for anonymous and local classes, so all such activities would
        // share the null key.
        String activityClassName = activity.getClass().getCanonicalName();

        // Registers the task
        List<ActivityTask<?, ?, ?>> allActivityTasks = activityTasks.get(activityClassName);
        if (allActivityTasks == null)
        {
            allActivityTasks = new ArrayList<ActivityTask<?, ?, ?>>();
            activityTasks.put(activityClassName, allActivityTasks);
        }

        allActivityTasks.add(task);

    } // addTask

    public void removeTask(ActivityTask<?, ?, ?> task)
    {
        Iterator<Entry<String, List<ActivityTask<?, ?, ?>>>> it = activityTasks.entrySet().iterator();
        while (it.hasNext())
        {
            Entry<String, List<ActivityTask<?, ?, ?>>> pair = it.next();
            List<ActivityTask<?, ?, ?>> allActivityTasks = pair.getValue();
            for (int ii = 0; ii < allActivityTasks.size(); ii++)
            {
                // Matches by reference, so an equal but distinct task is not removed, and only the
                // first occurrence in each list goes.
                if (allActivityTasks.get(ii) == task)
                {
                    allActivityTasks.remove(ii);
                    break;
                }
            }
            // An emptied list is dropped so the map holds no empty entries, and the scan stops
            // there, leaving later lists unchecked.
            if (allActivityTasks.size() == 0)
            {
                it.remove();
                return;
            }
        }
    } // removeTask

    public void detachTasks(Activity activity)
    {
        // Detaches the tasks registered for the activity
        List<ActivityTask<?, ?, ?>> allActivityTasks = activityTasks.get(activity.getClass().getCanonicalName());
        if (allActivityTasks != null)
            for (ActivityTask<?, ?, ?> activityTask : allActivityTasks)
                activityTask.attach(null, null);
    }

    /**
     * Hands the activity and its handler to the tasks registered for its class.
     */
    public void onActivityRestore(Activity activity, Handler uiThreadHandler)
    {
        // setActivity runs before attach, so each task has the activity before it receives the
        // handler.
        setActivityTasks(activity);
        readyActivityTasks(activity, uiThreadHandler);
    }

    public void onActivitySaveState(Activity activity)
    {
        detachTasks(activity);
    }

    public void onActivityExit(Activity activity)
    {
        detachTasks(activity);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

} // TMApplication
