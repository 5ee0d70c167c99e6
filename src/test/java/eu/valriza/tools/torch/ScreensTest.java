/*
 * Robolectric tests that walk MainActivity's screens as a user would: start-up, consent, drawer
 * and options navigation, back handling, the info and apps pages, settings, language change, the
 * report log, the camera permission request and lifecycle restore. The current screen is found by
 * the fragment tag fragment_const, views are read by id, and link clicks are checked through
 * AppHost.openedPage. Tests that must not meet the consent dialog write dtAcceptance first, and
 * AppHost.tearDown runs after each test to end activities, services and the service's static
 * flags.
 */
package eu.valriza.tools.torch;

import static eu.valriza.tools.torch.AppHost.app;
import static eu.valriza.tools.torch.AppHost.choose;
import static eu.valriza.tools.torch.AppHost.idle;
import static eu.valriza.tools.torch.AppHost.openedPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.tools.ReportLogger;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    private static Fragment screen(MainActivity activity) {
        // Every screen tested here is found under this one tag, so the lookup returns whichever
        // screen is current.
        return activity.getFragmentManager().findFragmentByTag("fragment_const");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void acceptConsent() {
        // commit writes synchronously, so the activity launched next already sees consent as
        // given.
        app().getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit()
                .putLong("dtAcceptance", 1L).commit();
    }

    @Test
    public void opensWithDrawerToolbarTorchScreenAndATickingClock() throws Exception {
        MainActivity activity = AppHost.open();
        assertTrue(activity.findViewById(R.id.am_drawer_layout) instanceof DrawerLayout);
        assertEquals("Torch", activity.getSupportActionBar().getTitle().toString());
        assertTrue(screen(activity) instanceof TorchFragment);
        assertEquals("Start", text(activity.getWindow().getDecorView(), R.id.am_tv_start_stop_torch));
        assertEquals(View.GONE, activity.findViewById(R.id.am_ll_admob).getVisibility());

        TextView clock = activity.findViewById(R.id.am_tv_time);
        // Waits first for an HH:MM:SS-shaped text and then for a change, which needs the clock to
        // tick on its own; each wait has up to 8 s.
        assertTrue(AppHost.waitFor(() -> clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d")));
        String first = clock.getText().toString();
        assertTrue(AppHost.waitFor(() -> !clock.getText().toString().equals(first)));
    }

    @Test
    public void consentIsAskedUntilAcceptedAndMoreOpensThePrivacyPage() {
        // No consent is written here, so the launch shows the Privacy dialog.
        AppHost.installBrowser();
        ActivityController<MainActivity> controller = AppHost.launch();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy", shadowOf(consent).getTitle().toString());

        consent.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("https://www.example.com/privacy/ads", openedPage());

        // After the positive button a pause and resume shows no dialog, so consent is asked only
        // while dtAcceptance is 0.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(0L, app().getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getLong("dtAcceptance", 0L));
        ShadowAlertDialog.reset();
        controller.pause().resume();
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rejectingConsentCloses() {
        MainActivity activity = AppHost.open();
        // Without acceptance the latest dialog is the consent dialog, and its negative button
        // finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerOpensEachScreenAndBackReturnsToTheTorchThenExits() {
        acceptConsent();
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_info);
        assertTrue(screen(activity) instanceof InfoFragment);
        choose(activity, R.id.nav_our_apps);
        assertTrue(screen(activity) instanceof AppsFragment);
        choose(activity, R.id.nav_settings);
        assertTrue(screen(activity) instanceof SettingsFragment);
        choose(activity, R.id.nav_report);
        assertTrue(screen(activity) instanceof ReportFragment);
        choose(activity, R.id.nav_main);
        assertTrue(screen(activity) instanceof TorchFragment);

        // From any other screen, back returns to the torch screen instead of finishing.
        choose(activity, R.id.nav_info);
        activity.onBackPressed();
        idle();
        assertTrue(screen(activity) instanceof TorchFragment);
        assertFalse(activity.isFinishing());

        // On the torch screen the first back only shows a toast and a second back finishes.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuOpensSettingsOurAppsAndTheStorePage() {
        acceptConsent();
        AppHost.installBrowser();
        MainActivity activity = AppHost.open();
        // clickMenuItem goes through the activity's options-menu handler.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        assertTrue(screen(activity) instanceof SettingsFragment);
        shadowOf(activity).clickMenuItem(R.id.action_our_apps);
        idle();
        assertTrue(screen(activity) instanceof AppsFragment);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=eu.valriza.tools.torch", openedPage());
    }

    @Test
    public void infoShowsTheAppRecordAndDescriptionAndItsLinksOpenPages() {
        acceptConsent();
        AppHost.installBrowser();
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_info);
        View view = screen(activity).getView();
        String info = text(view, R.id.amfi_tv_data);
        // The record must appear as an exact prefix ahead of the description; the message argument
        // prints the full text when it differs.
        assertTrue(info, info.startsWith("Name: Torch\nPackage: eu.valriza.tools.torch\nVersion: 1.0 (1)\n"
                + "Date: 2018-11-28\nAndroid: 15 (35)\nLicence: -\n\nLights the camera torch"));

        // Each clickable row starts one activity, and openedPage takes that intent off the queue,
        // so each assert sees only the click just before it.
        view.findViewById(R.id.amfi_fl_check_version).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=eu.valriza.tools.torch", openedPage());
        view.findViewById(R.id.amfi_fl_rate).performClick();
        assertEquals("market://details?id=eu.valriza.tools.torch", openedPage());
        view.findViewById(R.id.amfi_fl_our_www).performClick();
        assertEquals("https://www.example.com/", openedPage());
        view.findViewById(R.id.amfi_fl_our_more).performClick();
        assertEquals("https://www.example.com/apps", openedPage());
        view.findViewById(R.id.amfi_fl_send_email).performClick();
        assertEquals("mailto:info@example.com", openedPage());
    }

    @Test
    public void ourAppsShowsTheAppsWithThumbnailsAndATapOpensTheStorePage() throws Exception {
        acceptConsent();
        AppHost.installBrowser();
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_our_apps);
        GridView grid = screen(activity).getView().findViewById(R.id.amfa_gv_main);
        // The grid holds two apps, and the second is the pro app.
        assertEquals(2, grid.getAdapter().getCount());
        ImageView image = grid.getChildAt(1).findViewById(R.id.i_igv_iv_imageview);
        assertEquals("Torch Pro", text(grid.getChildAt(1), R.id.i_igv_tv_name));
        // The thumbnail arrives after the item is bound, so the test polls until the ImageView has
        // a drawable.
        assertTrue(AppHost.waitFor(() -> image.getDrawable() != null));

        long now = SystemClock.uptimeMillis();
        // The tap is sent as down and up touch events at (5, 5) rather than as performClick, so
        // the view's touch path is exercised.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=eu.valriza.tools.torchpro", openedPage());
        // The tap also stores a non-zero lastAlarmSync, the value DialogsTest uses to lengthen the
        // promotion wait.
        assertNotEquals(0L, new AppPreferences(app()).getLong(AppPreferences.lastAlarmSync));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void ourAppsShowsThumbnailsOnALowDensityScreen() throws Exception {
        acceptConsent();
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_our_apps);
        GridView grid = screen(activity).getView().findViewById(R.id.amfa_gv_main);
        ImageView image = grid.getChildAt(0).findViewById(R.id.i_igv_iv_imageview);
        assertTrue(AppHost.waitFor(() -> image.getDrawable() != null));
    }

    private static Intent lastBroadcastToService() {
        java.util.List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Searches from the newest broadcast backwards, so the intent sent by the latest change is
        // found; null when none carried this action.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals("eu.valriza.tools.torch.f_a_na_s")) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void settingsShowValuesAndSendEachChangeToTheService() {
        acceptConsent();
        AppHost.installBrowser();
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_settings);
        SettingsFragment settings = (SettingsFragment) screen(activity);
        ListPreference autoOff = (ListPreference) settings.findPreference(AppPreferences.flashlightAutoOffDelay);
        assertEquals("120", autoOff.getValue());
        // The stored 120 shows as "2 min", so the summary is derived from the value.
        assertEquals("2 min", autoOff.getSummary().toString());
        assertEquals("System language",
                settings.findPreference(AppPreferences.languageList).getSummary().toString());
        assertTrue(((CheckBoxPreference) settings.findPreference(AppPreferences.shakeFunctionActive)).isChecked());

        // Each pair is a preference key and the i_mode expected in the broadcast its change sends.
        String[][] changes = {
                {AppPreferences.powerButtonFunctionActive, "1"}, {AppPreferences.powerButtonWindow, "2"},
                {AppPreferences.flashlightAutoOffDelay, "3"}, {AppPreferences.vibrationActive, "4"},
                {AppPreferences.shakeThreshold, "5"}};
        for (String[] change : changes) {
            Preference preference = settings.findPreference(change[0]);
            // List preferences move to their first entry and check boxes are cleared; either way
            // the change must reach the service as a broadcast whose i_source is 2.
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValueIndex(0);
            } else {
                ((CheckBoxPreference) preference).setChecked(false);
            }
            Intent sent = lastBroadcastToService();
            assertEquals(change[0], 2, sent.getIntExtra("i_source", 0));
            assertEquals(change[0], Integer.parseInt(change[1]), sent.getIntExtra("i_mode", 0));
        }
        // After the loop auto-off holds its first entry, whose summary is "Never".
        assertEquals("Never", autoOff.getSummary().toString());

        // The link rows are checked through the intents they hold, without starting them.
        assertEquals("https://www.example.com/", settings.findPreference("pref_o_ps_www").getIntent().getDataString());
        assertEquals("mailto:info@example.com", settings.findPreference("pref_o_ps_email").getIntent().getDataString());
        assertEquals("market://details?id=eu.valriza.tools.torch",
                settings.findPreference("pref_o_ps_rate").getIntent().getDataString());
        assertEquals("https://www.example.com/apps", settings.findPreference("pref_o_ps_more").getIntent().getDataString());
        assertEquals("https://www.example.com/privacy",
                settings.findPreference("pref_o_ps_privacy_policy").getIntent().getDataString());

        Preference description = settings.findPreference("pref_o_ps_description");
        // The description row's click listener switches to the info screen.
        description.getOnPreferenceClickListener().onPreferenceClick(description);
        idle();
        assertTrue(screen(activity) instanceof InfoFragment);
    }

    @Test
    public void languageChangeRelocalisesTheScreen() throws Exception {
        acceptConsent();
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_settings);
        // Kept before the change, because the language switch replaces the clock thread and the
        // old one has to end.
        Thread clock = activity.clockThread;
        ((ListPreference) ((SettingsFragment) screen(activity)).findPreference(AppPreferences.languageList))
                .setValue("de");
        // After idle the app's locale is de and the current screen is still the settings screen.
        idle();
        assertEquals("de", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(screen(activity) instanceof SettingsFragment);
        assertTrue("the replaced clock thread ends", AppHost.waitFor(() -> !clock.isAlive()));
    }

    @Test
    public void reportShowsTheLogAndCopiesAndClearsIt() throws Exception {
        acceptConsent();
        AppPreferences preferences = new AppPreferences(app());
        preferences.resetDefaults(false);
        // Logging is turned on so the service's start writes entries to the report.
        preferences.setBoolean(AppPreferences.logsEnabled, true);
        MainActivity activity = AppHost.open();
        // Running the scheduled job starts the torch service, whose start logs onCreateService.
        AppHost.runScheduledJobs();
        choose(activity, R.id.nav_report);
        View view = screen(activity).getView();
        String report = text(view, R.id.amfr_tv_data);
        assertTrue(report, report.contains("onCreateService"));
        // The footer reads L=<count> S=<length>: L counts entries (two logs give L=2 below) and S
        // equals the shown text's length.
        assertTrue(text(view, R.id.amfr_tv_foot).matches("L=[1-9]\\d* S=" + report.length()));

        view.findViewById(R.id.amfr_fl_copy).performClick();
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        // The clipboard receives the text exactly as shown.
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        view.findViewById(R.id.amfr_fl_clear).performClick();
        // Clearing empties both the text and the counts at once, because the listener reloads
        // right after clearing the file.
        assertEquals("", text(view, R.id.amfr_tv_data));
        assertEquals("L=0 S=0", text(view, R.id.amfr_tv_foot));

        ReportLogger logger = new ReportLogger(app(), ReportLogger.ReportSource.RSS_MAIN_ACTIVITY);
        logger.log(ReportLogger.ReportType.RST_INFO, "first", true);
        logger.log(ReportLogger.ReportType.RST_INFO, "second", true);
        view.findViewById(R.id.amfr_fl_load_report).performClick();
        // L=2 shows that the reload counts only the two entries written since the clear.
        assertTrue("each entry once", text(view, R.id.amfr_tv_foot).startsWith("L=2 "));
    }

    @Test
    public void cameraPermissionIsRequestedWhenMissing() {
        MainActivity activity = AppHost.open();
        // No camera permission is granted in this test, so opening requests CAMERA.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With a rationale due, as after a denial, a second open still requests the permission.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity afterADenial = AppHost.open();
        assertNotNull("asked again after a denial", shadowOf(afterADenial).getLastRequestedPermission());
    }

    @Test
    public void theOpenScreenComesBackAfterAPause() throws Exception {
        acceptConsent();
        ActivityController<MainActivity> controller = AppHost.launch();
        choose(controller.get(), R.id.nav_info);
        controller.pause().resume();
        idle();
        // A pause and resume must keep the info screen chosen before it.
        assertTrue(screen(controller.get()) instanceof InfoFragment);
        TextView clock = controller.get().findViewById(R.id.am_tv_time);
        // The clock text is blanked, so the wait below passes only if ticking resumes after the
        // pause.
        clock.setText("");
        assertTrue("the clock ticks again", AppHost.waitFor(() -> clock.getText().length() > 0));

        // A full stop and restart must also bring back the info screen.
        controller.pause().stop().restart().start().resume();
        idle();
        assertTrue(screen(controller.get()) instanceof InfoFragment);
    }
}
