/*
 * Static test helper that plays the Android host under Robolectric. launch and runScheduledJobs
 * record the controllers they create in two static lists, torchService searches the service list,
 * and tearDown walks and empties both, so tearDown must run after every test. Most helpers end
 * with idle, which drains the main looper so posted work has run before a test checks the result.
 * The camera and package setup act on Robolectric shadows of the application's system services.
 */
package eu.valriza.tools.torch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.valriza.tools.torch.services.ServiceMainApplication;

/**
 * The host's part around the app, as Android does it: opening the launcher activity, running the
 * jobs the app schedules, starting the services they ask for, and the device's camera and browser.
 */
final class AppHost {
    /**
     * Every controller that launch creates, kept so tearDown can pause, stop and destroy it.
     */
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Controllers for services started by runScheduledJobs, searched by torchService and destroyed
     * by tearDown.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs the tasks already due on the main looper; tasks posted for a later time stay
        // queued.
        shadowOf(getMainLooper()).idle();
    }

    static MainActivity open() {
        return launch().get();
    }

    /** Opens MainActivity as the launcher does; the reminders' own start of it is left out. */
    static ActivityController<MainActivity> launch() {
        // setup drives create, start, postCreate, resume and visible, so the activity is fully
        // shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        idle();
        // Drops the activity starts made during launch, so openedPage later reports only starts
        // the test itself triggers.
        shadowOf(app()).clearNextStartedActivities();
        return controller;
    }

    /** Chooses a drawer item, as a tap on it does. */
    static void choose(MainActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.am_nav_view);
        // Calls the activity's drawer handler directly with the menu item, bypassing the drawer's
        // own touch handling.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        idle();
    }

    /** The address of the page the app opened last, or null when it opened none. */
    static String openedPage() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        // getNextStartedActivity also removes the intent it returns, so each call reports a later
        // start; an intent without data, such as one started by component, also gives null.
        return started == null || started.getData() == null ? null : started.getData().toString();
    }

    /** Runs every job the app scheduled, then starts the services those jobs asked for. */
    static void runScheduledJobs() throws Exception {
        JobScheduler jobScheduler = app().getSystemService(JobScheduler.class);
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            // A pending job carries only a component name, so the class is loaded by that name and
            // checked to be a JobService.
            Class<? extends JobService> jobClass =
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            // onStartJob is called directly, so the scheduler's timing and constraints play no
            // part.
            Robolectric.buildService(jobClass).create().get().onStartJob(null);
        }
        Intent started;
        // Drains started-service intents one at a time; a service that starts another inside
        // startCommand is picked up by a later pass of this same loop.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass =
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
            services.add(Robolectric.buildService(serviceClass, started).create().startCommand(0, 1));
        }
        idle();
    }

    static ServiceMainApplication torchService() {
        for (ServiceController<?> controller : services) {
            if (controller.get() instanceof ServiceMainApplication) {
                // Returns the first ServiceMainApplication found; the AssertionError below fails
                // the test when runScheduledJobs never started one.
                return (ServiceMainApplication) controller.get();
            }
        }
        throw new AssertionError("the torch service was not started");
    }

    /** Polls for up to 8 s, letting the main loop run, since the service switches on its own threads. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 passes of 20 ms give the 8 s limit; the condition is checked again after the loop so
        // a success on the last pass still counts.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    static void addBackCameraWithFlash() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app().getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** A browser and a mail app, so that the app's links find an activity to open. */
    static void installBrowser() {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        // One component answers VIEW for http, https and market links and SENDTO for mailto, so a
        // single fake app covers every kind of link the tests follow.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        view.addDataScheme("market");
        packageManager.addIntentFilterForActivity(browser, view);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(browser, mail);
    }

    /** Closes what a test opened and clears the service's process-wide state, as a new process would. */
    static void tearDown() throws Exception {
        for (ActivityController<?> controller : activities) {
            try {
                // An activity the test already finished or destroyed throws on this chain, and
                // that error is ignored.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the test
            }
        }
        activities.clear();
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        services.clear();
        // These are static flags, so they outlive the service object within one JVM and are set
        // back to false through reflection; a renamed field makes getDeclaredField throw and fails
        // tearDown.
        for (String name : new String[] {"running", "torchLightOn", "torchUsedElsewhere", "torchSelfHeld", "torchActive"}) {
            Field field = ServiceMainApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because the fields are static.
            field.setBoolean(null, false);
        }
    }
}
