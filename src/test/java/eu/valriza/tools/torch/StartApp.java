/*
 * Runs the app's whole start path under Robolectric and prints what results: it asserts nothing
 * and fails only when a step throws, such as when no launcher entry is found.
 */
package eu.valriza.tools.torch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README: the start command). It does the host's part under Robolectric: it
 * launches the activity that the manifest names for the launcher, lets the main loop run, runs
 * the job that the app scheduled and starts the service that the job asked for, then prints the
 * texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // Takes the first launcher match; if the manifest declares none, get(0) throws and the run
        // stops here.
        ResolveInfo launcher = application.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Runs any tasks still queued on the main looper after startup, before the jobs are run.
        shadowOf(Looper.getMainLooper()).idle();

        AppHost.runScheduledJobs();
        System.out.println("service started: " + AppHost.torchService().getClass().getSimpleName());

        // The clock ticks once a second on its own thread.
        Thread.sleep(1500);
        // Runs what reached the main looper during the sleep, so the printed screen includes
        // updates from the ticks.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("application: " + application.getClass().getSimpleName());
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first, parent before children in index order, and prints non-empty
     * texts; a view that is not shown ends its whole branch, since none of its descendants can be
     * shown either.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
