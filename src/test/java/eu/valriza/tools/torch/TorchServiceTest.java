/*
 * Drives the torch service through the inputs the system would give it: taps on the main screen,
 * drawer choices, power-button screen broadcasts, accelerometer readings, call state, boot and
 * settings changes. It then checks the notification, the camera torch mode, the screen and the
 * service flags. Most tests open MainActivity through AppHost and run its scheduled job so the
 * service is running. Much of the service's work happens off the main thread, so checks either
 * poll with waitFor or sleep and then assert that nothing changed. Preferences that a test needs
 * are set before the activity opens, and AppHost.tearDown runs after every test.
 */
package eu.valriza.tools.torch;

import static eu.valriza.tools.torch.AppHost.app;
import static eu.valriza.tools.torch.AppHost.idle;
import static eu.valriza.tools.torch.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.services.ServiceMainApplication;

@RunWith(RobolectricTestRunner.class)
public class TorchServiceTest {

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    /**
     * Opening the activity leaves a job pending; running it is what starts the service, and the
     * assertion stops a test early if it did not.
     */
    private static MainActivity openWithService() throws Exception {
        MainActivity activity = AppHost.open();
        AppHost.runScheduledJobs();
        assertTrue(ServiceMainApplication.isRunning());
        return activity;
    }

    /**
     * Inflates the last foreground notification's custom view against the application and reads
     * its text; the service must already have gone to the foreground, since otherwise there is no
     * notification to read.
     */
    private static String notificationText() {
        Notification notification = shadowOf(AppHost.torchService()).getLastForegroundNotification();
        View view = notification.contentView.apply(app(), null);
        return ((TextView) view.findViewById(R.id.cn_tv_text)).getText().toString();
    }

    /**
     * The broadcast is only delivered when the main looper runs, so idle() comes before any check
     * of its effect.
     */
    private static void sendToService(int source, int mode) {
        app().sendBroadcast(new Intent("eu.valriza.tools.torch.f_a_na_s")
                .putExtra("i_source", source).putExtra("i_mode", mode));
        idle();
    }

    /**
     * Lets the main looper run what the click posted; effects from the service's own threads may
     * still come later.
     */
    private static void tapStartStop(MainActivity activity) {
        activity.findViewById(R.id.am_fl_start_stop_torch).performClick();
        idle();
    }

    private static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.am_tv_start_stop_torch)).getText().toString();
    }

    @Test
    public void serviceRunsInTheForegroundWithTheSettingsInItsNotification() throws Exception {
        openWithService();
        // Both settings read active although none was set here, so these are the values that fresh
        // preferences give.
        assertEquals("Power button: active Shaking: active", notificationText());
        assertEquals(R.drawable.torch_listen_on_torch_light_off_shake_on,
                shadowOf(AppHost.torchService()).getLastForegroundNotification().getSmallIcon().getResId());

        new AppPreferences(app()).setBoolean(AppPreferences.powerButtonFunctionActive, false);
        // The notification text is read only after this broadcast with source 2 and mode 1, not
        // right after the preference is written.
        sendToService(2, 1);
        assertEquals("Power button: inactive Shaking: active", notificationText());
    }

    @Test
    public void tapSwitchesTheBackCameraTorchOnAndOff() throws Exception {
        AppHost.addBackCameraWithFlash();
        MainActivity activity = openWithService();
        CameraManager cameraManager = app().getSystemService(CameraManager.class);

        tapStartStop(activity);
        // The label changes after the service acts, so it is polled; waitFor's result is asserted
        // so that a timeout fails the test.
        assertTrue(waitFor(() -> label(activity).equals("Stop")));
        // Camera id "0" is the one whose torch mode is read, so the camera from
        // addBackCameraWithFlash has to carry that id.
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        // While the torch is on and the label says "Stop", the button shows the start_service
        // drawable.
        assertEquals(R.drawable.na_selector_ib_start_service, shadowOf(
                ((android.widget.ImageButton) activity.findViewById(R.id.am_ib_start_stop_torch)).getDrawable())
                .getCreatedFromResId());

        tapStartStop(activity);
        assertTrue(waitFor(() -> label(activity).equals("Start")));
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void tapWithoutAFlashLightsTheScreen() throws Exception {
        // No camera is added, so there is no flash; the test expects the screen to light instead:
        // the torch counts as used elsewhere and the main layout turns white.
        MainActivity activity = openWithService();

        tapStartStop(activity);
        assertTrue(waitFor(() -> label(activity).equals("Stop")));
        assertTrue(ServiceMainApplication.isTorchUsedElsewhere());
        ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.am_rl_main).getBackground();
        assertEquals(Color.WHITE, background.getColor());
    }

    private static MenuItem torchDisplayItem(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.am_nav_view)).getMenu().findItem(R.id.nav_torch_display);
    }

    @Test
    public void drawerItemSwitchesBetweenTorchAndDisplay() throws Exception {
        AppHost.addBackCameraWithFlash();
        MainActivity activity = openWithService();
        assertEquals("Torch", torchDisplayItem(activity).getTitle().toString());

        // The listener is called directly with the menu item, without opening the drawer; the
        // title flips between "Torch" and "Display" on each call.
        activity.onNavigationItemSelected(torchDisplayItem(activity));
        assertTrue(waitFor(() -> torchDisplayItem(activity).getTitle().toString().equals("Display")));
        assertTrue(ServiceMainApplication.isTorchUsedElsewhere());

        activity.onNavigationItemSelected(torchDisplayItem(activity));
        assertTrue(waitFor(() -> torchDisplayItem(activity).getTitle().toString().equals("Torch")));
    }

    @Test
    public void drawerItemWithoutATorchSaysItIsNotAvailable() throws Exception {
        MainActivity activity = openWithService();
        activity.onNavigationItemSelected(torchDisplayItem(activity));
        idle();
        assertEquals("The torch is not available on this device.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call starts again at screen-off and alternates: 1 gives off, 2 gives off then on, 3
     * gives off, on, off; each event is delivered before the next.
     */
    private static void pressPowerButton(int times) {
        for (int i = 0; i < times; i++) {
            app().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            idle();
        }
    }

    @Test
    public void powerButtonPressesWithinTheWindowToggleTheTorch() throws Exception {
        openWithService();
        // Two events are not enough; the sleep gives the service time to act, so the false below
        // means that it did not.
        pressPowerButton(2);
        Thread.sleep(500);
        assertFalse(ServiceMainApplication.isTorchLightOn());

        // This single off makes three events in a row (off, on, off), which switches the torch on;
        // three more switch it off again.
        pressPowerButton(1);
        assertTrue(waitFor(ServiceMainApplication::isTorchLightOn));

        pressPowerButton(3);
        assertTrue(waitFor(() -> !ServiceMainApplication.isTorchLightOn()));
    }

    @Test
    public void slowPowerButtonPressesOrACallDoNotToggle() throws Exception {
        new AppPreferences(app()).resetDefaults(false);
        // The window is set after resetDefaults, so the reset does not overwrite it.
        new AppPreferences(app()).setString(AppPreferences.powerButtonWindow, "1");
        openWithService();
        // The first and third presses are 1200 ms apart; with window "1" they are expected not to
        // form a burst.
        for (int i = 0; i < 3; i++) {
            pressPowerButton(1);
            Thread.sleep(600);
        }
        assertFalse(ServiceMainApplication.isTorchLightOn());

        // With a call off the hook, even three quick events leave the torch off.
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        pressPowerButton(3);
        Thread.sleep(500);
        assertFalse(ServiceMainApplication.isTorchLightOn());
    }

    @Test
    public void shakeTogglesTheTorchAtMostOncePerTwoSeconds() throws Exception {
        SensorManager sensorManager = app().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        openWithService();
        // The first five readings are skipped; then three strong ones are too few (3 movements).
        shake(sensorManager, accelerometer, 8);
        Thread.sleep(300);
        assertFalse(ServiceMainApplication.isTorchLightOn());

        // The ninth strong reading makes the fourth movement, which toggles the torch on.
        shake(sensorManager, accelerometer, 1);
        assertTrue(waitFor(ServiceMainApplication::isTorchLightOn));

        // Four more strong readings would make a shake, but they come within two seconds of the
        // toggle, so the torch stays on.
        shake(sensorManager, accelerometer, 4);
        Thread.sleep(300);
        assertTrue(ServiceMainApplication.isTorchLightOn());
    }

    @Test
    public void shakeSettingChangedInSettingsReachesTheRunningService() throws Exception {
        new AppPreferences(app()).resetDefaults(false);
        new AppPreferences(app()).setBoolean(AppPreferences.shakeFunctionActive, false);
        SensorManager sensorManager = app().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        MainActivity activity = openWithService();
        assertEquals("Power button: active Shaking: inactive", notificationText());

        AppHost.choose(activity, R.id.nav_settings);
        // The fragment is found by the tag the activity adds it with; setChecked stores the new
        // value, and the idle() after it lets the change reach the service before the notification
        // is read.
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("fragment_const");
        ((CheckBoxPreference) settings.findPreference(AppPreferences.shakeFunctionActive)).setChecked(true);
        idle();
        assertEquals("Power button: active Shaking: active", notificationText());

        // The new detector skips its first five readings, then four strong ones make a shake.
        shake(sensorManager, accelerometer, 9);
        assertTrue(waitFor(ServiceMainApplication::isTorchLightOn));
    }

    /**
     * Sends identical readings of 30 on the x axis only, each handed to the listeners at once;
     * idle() then runs any main-looper work they caused.
     */
    private static void shake(SensorManager sensorManager, Sensor accelerometer, int readings) {
        for (int i = 0; i < readings; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {30f, 0f, 0f}).build());
        }
        idle();
    }

    @Test
    public void autoOffSwitchesTheTorchOffAfterTheDelay() throws Exception {
        new AppPreferences(app()).resetDefaults(false);
        // A delay of "1" lets the test see the label go to "Stop" and then back to "Start" without
        // another tap.
        new AppPreferences(app()).setString(AppPreferences.flashlightAutoOffDelay, "1");
        MainActivity activity = openWithService();
        tapStartStop(activity);
        assertTrue(waitFor(() -> label(activity).equals("Stop")));
        assertTrue(waitFor(() -> label(activity).equals("Start")));
        assertFalse(ServiceMainApplication.isTorchLightOn());
    }

    @Test
    public void autoOffDelayZeroKeepsTheTorchOn() throws Exception {
        new AppPreferences(app()).resetDefaults(false);
        // A delay of "0" means no auto-off: the light is still on 2.5 s after it came on.
        new AppPreferences(app()).setString(AppPreferences.flashlightAutoOffDelay, "0");
        MainActivity activity = openWithService();
        tapStartStop(activity);
        assertTrue(waitFor(ServiceMainApplication::isTorchLightOn));
        Thread.sleep(2500);
        assertTrue(ServiceMainApplication.isTorchLightOn());
    }

    @Test
    public void bootWithAutoStartEnablesTheAppAndAsksForTheService() {
        AppPreferences preferences = new AppPreferences(app());
        // After resetDefaults auto start is on, so the boot broadcast enables the app and
        // schedules exactly one job.
        preferences.resetDefaults(false);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(preferences.getBoolean(AppPreferences.appEnabled));
        assertEquals(1, app().getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void bootWithoutAutoStartDoesNothing() {
        AppPreferences preferences = new AppPreferences(app());
        preferences.resetDefaults(false);
        preferences.setBoolean(AppPreferences.autoStart, false);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(preferences.getBoolean(AppPreferences.appEnabled));
        assertTrue(app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void disableCancelsThePendingStartAndFinishes() throws Exception {
        // Opened without running jobs, so the service's start is still pending when disable is
        // chosen.
        MainActivity activity = AppHost.open();
        assertFalse(app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        AppHost.choose(activity, R.id.nav_disable);
        assertTrue(waitFor(activity::isFinishing));
        assertTrue(app().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
