/*
 * Hosts the torch app's main screen: a navigation drawer picks which fragment fills the frame
 * container, and the chosen screen number is saved to and restored from preferences around pauses
 * and configuration changes. Torch actions go out as broadcasts on an intent that exists only
 * between onResume and onPause, and replies arrive through a receiver registered in the same
 * window. Banner and interstitial ads are reloaded through AdManager on resume, on configuration
 * change and, throttled, on each screen change. A background ClockTask posts a clock update each
 * second while resumed, and components given uiHandler trigger actions by message code.
 */
package eu.valriza.tools.torch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.services.ServiceController;
import eu.valriza.tools.torch.services.ServiceMainApplication;
import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.CameraPermissions;
import eu.valriza.tools.torch.tools.AppLicenseChecker;
import eu.valriza.tools.torch.tools.LocaleHelper;
import eu.valriza.tools.torch.tools.MessageDialogFragment;
import eu.valriza.tools.torch.tools.TMApplication;
import eu.valriza.tools.torch.tools.TimeUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdManager.AdClosedListener {

    /**
     * Bound to the thread that constructs the activity; the torch and settings fragments, the
     * service controller and the license checker receive it, and MessageHandler dispatches their
     * codes.
     */
    Handler uiHandler = new Handler(new MessageHandler());
    public Handler handler;
    /**
     * Time of the last back press that showed the exit hint; a second press within 1000 ms of it
     * exits.
     */
    private long lastBackPressTime = 0;

    private AdManager adManager = null;
    public LinearLayout adContainer = null;

    private ServiceController torchService = null;

    boolean isBusy = false;

    String statusText = "";
    boolean isResumed = false;
    /**
     * Start of the current 30-second interstitial window used by ClockTask; while it is 0 the
     * first resumed tick calls showInterstitial.
     */
    long lastClockCheck = 0;
    /**
     * Every screen fragment is added under this one tag, so removeFragment can find whichever
     * screen is current.
     */
    String fragmentTag = "fragment_const";

    boolean needsReinit = false;
    AppLicenseChecker licenseChecker = null;
    boolean marketOpened = false;

    private Dialog dialog = null;
    /**
     * Holds the last DialogShowTask handed to postDelayedAction.
     */
    private Runnable pendingAction = null;

    private Runnable clockTask = null;
    /**
     * Built from a null task, this first thread is only ever interrupted, never started;
     * interrupting an unstarted thread has no effect.
     */
    Thread clockThread = new Thread(clockTask);

    TextView timeView;

    /**
     * Screen number: 1 torch, 20 info, 21 apps, 22 settings, 23 report; 0 is turned into 1 by
     * showFragment.
     */
    private int currentScreen = 0;

    public AppPreferences preferences = null;

    /** Receiver for mode changes */
    private BroadcastReceiver torchReceiver =
            new eu.valriza.tools.torch.ModeChangeReceiver(this);

    /** Intent for broadcast action */
    Intent torchIntent;

    // ── Navigation update ─────────────────────────────────────────────────────

    private void updateNavigationMenu() {
        try {
            NavigationView nv = findViewById(R.id.am_nav_view);
            // The listener is set again because the layout, and with it the navigation view, may
            // have been rebuilt since the last call.
            nv.setNavigationItemSelectedListener(this);

            MenuItem mi = nv.getMenu().findItem(R.id.nav_torch_display);

            // When no other user holds the torch the item gets the torch icon and title, otherwise
            // the display icon and title.
            if (!ServiceMainApplication.isTorchUsedElsewhere()) {
                mi.setIcon(R.drawable.ic_aw_torch);
                mi.setTitle(getResources().getString(R.string.d_torch));
            } else {
                mi.setIcon(R.drawable.ic_aw_display);
                mi.setTitle(getResources().getString(R.string.d_display));
            }
        } catch (Exception ignored) {}
    }

    // ── Fragment management ───────────────────────────────────────────────────

    private void showFragment(int item, Object object,
            boolean showLicense, boolean uncheck, int actionCode, Object actionObject) {

        try {
            currentScreen = item;
            // Drawer entries that open no screen (dialogs, torch toggle, disable) arrive as 0, so
            // they fall back to the torch screen.
            if (currentScreen == 0) currentScreen = 1;

            Fragment fragment = null;
            // An unknown number leaves fragment null: nothing is replaced, yet currentScreen keeps
            // that number and is saved on the next pause.
            switch (currentScreen) {
            case 1:      fragment = new TorchFragment(uiHandler); break;
            case 20:     fragment = new InfoFragment(); break;
            case 21:     fragment = new AppsFragment(); break;
            case 22:     fragment = new SettingsFragment(uiHandler); break;
            case 23:     fragment = new ReportFragment(); break;
            }

            if (fragment != null)
                getFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment, fragmentTag).commit();

            // Each screen change may reload ads; refreshAds applies its own timing limits.
            refreshAds();

        } catch (Exception ignored) {}
    }

    private void removeFragment() {
        try {
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentByTag(fragmentTag);
            if (fragment != null)
                fm.beginTransaction().remove(fragment).commit();
        } catch (Exception ignored) {}
    }

    private void saveScreenState() {
        // Persisted so a rebuilt layout comes back to the same screen number.
        preferences.setInt(AppPreferences.actualFragment, currentScreen);
    }

    private void loadScreenState() {
        // Only sets the number; no fragment is added here.
        currentScreen = preferences.getInt(AppPreferences.actualFragment);
    }

    protected void restoreScreen() {
        loadScreenState();
    }

    // ── Torch broadcast ───────────────────────────────────────────────────────

    private void sendTorchBroadcast(int mode,
            boolean isTorchOn, boolean isLightTypeScreen) {
        try {
            // torchIntent is null outside the onResume to onPause window, so broadcasts asked for
            // then are dropped; putExtra overwrites the values left from the previous send on the
            // same intent.
            if (torchIntent != null) {
                torchIntent.putExtra("i_source",                 1);
                torchIntent.putExtra("i_mode",                   mode);
                torchIntent.putExtra("b_torch_started",          isTorchOn);
                torchIntent.putExtra("b_is_light_type_is_screen", isLightTypeScreen);
                sendBroadcast(torchIntent);
            }
        } catch (Exception ignored) {}
    }

    // ── Drawer ────────────────────────────────────────────────────────────────

    private void setupDrawer() {
        // Must run after each setContentView, since the toolbar and drawer it wires belong to the
        // current layout.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer =
                findViewById(R.id.am_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Brings the toggle's indicator in line with whether the drawer is open now.
        toggle.syncState();
        ((NavigationView) findViewById(R.id.am_nav_view))
                .setNavigationItemSelectedListener(this);
    }

    // ── Ads ───────────────────────────────────────────────────────────────────

    final void refreshAds() {
        try {
            // Reloads when no banner is loaded or the last one loaded over 45 s ago, but not if
            // the previous reload began under 30 s ago. E.g. ad loaded at t=0, last reload at t=10
            // s: at t=35 s the ad is still fresh, so nothing happens; at t=50 s it is stale and 40
            // s have passed since the reload, so it reloads.
            if (adManager != null &&
                    (!adManager.isAdLoaded() ||
                            TimeUtils.currentTimeMillis() - adManager.getLastAdTime() > 45000L)) {
                if (TimeUtils.currentTimeMillis() - adManager.getTimestamp() <= 30000L) return;
                // The old banner is removed and destroyed before a new one is loaded into
                // adContainer, and the interstitial and close listener are set up again with it.
                adManager.removeBanner();
                adManager.destroyBanner();
                adManager.loadBanner(getApplicationContext(), adContainer);
                adManager.initInterstitial(getApplicationContext());
                adManager.setCloseListener(this);
                adManager.pauseBanner();
                // Stamped after the reload, this starts the next 30-second pause.
                adManager.setTimestamp(TimeUtils.currentTimeMillis());
            }
        } catch (Exception ignored) {}
    }

    // ── Purchase reminder ─────────────────────────────────────────────────────

    public void checkPurchaseReminder() {
        try {
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            long lastLoad = prefs.getLong(AppPreferences.lastAdmobLoad);
            long now = TimeUtils.currentTimeMillis();
            // elapsed equals the time since lastRateFlag plus 28 days (2419200000 ms). Beyond 28
            // days the interval is 2 h, beyond 14 days 4 h, beyond 7 days 8 h, otherwise 0, which
            // blocks showing. E.g. a flag one day old gives 29 days and a 2-hour interval; a flag
            // 20 days in the future gives 8 days and an 8-hour interval.
            long elapsed = now - (prefs.getLong(AppPreferences.lastRateFlag) - 2419200000L);
            long adInterval = elapsed > 2419200000L ? 7200000L
                            : elapsed > 1209600000L ? 14400000L
                            : elapsed > 604800000L  ? 28800000L
                            : 0L;
            // adInterval is tested before tryShowInterstitial, so nothing is attempted while it is
            // 0; lastAdmobLoad moves only when the attempt reports success, so a failed one is
            // retried on the next call.
            if (now - lastLoad > adInterval && adInterval > 0 && adManager.tryShowInterstitial())
                prefs.setLong(AppPreferences.lastAdmobLoad, now);
        } catch (Exception ignored) {}
    }

    // ── Locale ────────────────────────────────────────────────────────────────

    public void applyLocale(int t) {
        try {
            Resources resources = getApplicationContext().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            // After LocaleHelper runs, the resulting configuration is pushed back into the
            // resources and onConfigurationChanged rebuilds the layout with it.
            LocaleHelper.applyLocale(getApplicationContext(), "2");
            Configuration config = resources.getConfiguration();
            resources.updateConfiguration(config, dm);
            onConfigurationChanged(config);
            // onConfigurationChanged restores only the screen number, so the screen fragment is
            // shown again here.
            showFragment(currentScreen, null, false, false, 0, null);
        } catch (Exception ignored) {}
    }

    public void onPurchaseState(int t) {}

    void applyMode() {
        updateNavigationMenu();
    }

    // ── Dialogs ───────────────────────────────────────────────────────────────

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Ids 1 and 2 both build the unlicensed dialog, 1 with the retry text and button and 2
        // with the buy text and button; any other id, or a failure while building, returns null.
        case 1: case 2: try { return createUnlicensedDialog(id == 1 ? 1 : 2); } catch (Exception ignored) {} break;
        }
        return null;
    }

    private Dialog createUnlicensedDialog(int action) {
        dialog = new Dialog(this);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.l_unlicensed_dialog_title));
        String message  = (action == 1)
                ? getResources().getString(R.string.l_unlicensed_dialog_retry_body)
                : getResources().getString(R.string.l_unlicensed_dialog_body);
        String button = (action == 1)
                ? getResources().getString(R.string.l_retry_button)
                : getResources().getString(R.string.l_buy_button);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(button, new RateAppClickListener(this, action));
        dialogBuilder.setNegativeButton(getResources().getString(R.string.d_close), new FinishClickListener(this));
        dialog = dialogBuilder.create();
        // Not cancelable, so back presses and outside taps do not dismiss it; only its two buttons
        // do.
        dialog.setCancelable(false);
        return dialog;
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private boolean selectMainMenuItem(int actionCode) {
        // Returns true when it switched to the torch screen, which makes onBackPressed stop there
        // instead of counting toward exit.
        boolean ret = true;
        try {
            NavigationView nv = findViewById(R.id.am_nav_view);
            MenuItem menuItem = nv.getMenu().findItem(R.id.nav_torch_display);
            // From any other screen it opens the torch screen and marks nav_main; on the torch
            // screen it only re-checks the torch item and returns false.
            if (currentScreen != 1) {
                menuItem = nv.getMenu().findItem(R.id.nav_main);
                showFragment(1, null, false, false, 0, null);
                ret = true;
            } else {
                ret = false;
            }
            // Finds the menu position of the chosen item; if it is not found, position 0 is
            // checked.
            int checkedIndex = 0;
            for (int m = 0; m < nv.getMenu().size(); m++)
                if (menuItem == nv.getMenu().getItem(m)) { checkedIndex = m; break; }
            nv.getMenu().getItem(checkedIndex).setChecked(true);
            // If showFragment's own refreshAds just reloaded, this second call hits the 30-second
            // limit and does nothing.
            checkPurchaseReminder();
            refreshAds();
        } catch (Exception ignored) {}
        return ret;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Stays 0 for entries that open no screen; showFragment turns 0 into the torch screen, so
        // every drawer choice ends on a screen.
        int newFragment = 0;

        switch (itemId) {
        case R.id.nav_main:         newFragment = 1;  break;
        case R.id.nav_info:         newFragment = 20; break;
        case R.id.nav_our_apps:     newFragment = 21; break;
        case R.id.nav_settings:     newFragment = 22; break;
        case R.id.nav_report:       newFragment = 23; break;
        case R.id.nav_buy_full_version:     showInfoDialog(9, null); break;
        case R.id.nav_withdrawal_of_consent: showInfoDialog(50, null); break;

        case R.id.nav_torch_display:
            // Sends mode 1 with the current torch state and a light-type flag that is true when no
            // other user holds the torch.
            if (isTorchAvailable()) {
                int mode = 1;
                boolean isTorchOn = ServiceMainApplication.isTorchLightOn();
                boolean isLightTypeScreen = !ServiceMainApplication.isTorchUsedElsewhere();
                sendTorchBroadcast(mode, isTorchOn, isLightTypeScreen);
            } else {
                showTorchUnavailable(1);
            }
            break;

        case R.id.nav_disable:
            // Mode 4 goes out with both flags false before the service controller's keep-alive
            // call.
            sendTorchBroadcast(4, false, false);
            torchService.startKeepAlive();
            break;
        }

        // Runs for every item, including dialog and torch entries, so the screen is rebuilt and
        // ads may refresh each time.
        showFragment(newFragment, null, false, true, 0, null);
        DrawerLayout drawer =
                findViewById(R.id.am_drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // ── Torch ─────────────────────────────────────────────────────────────────

    private boolean isTorchAvailable() {
        // Both must hold: the service is running and it holds the torch itself.
        return ServiceMainApplication.isRunning()
                && ServiceMainApplication.isTorchSelfHeld();
    }

    private void showTorchUnavailable(int actionCode) {
        // Only code 1 shows a message; other codes do nothing.
        switch (actionCode) {
        case 1:
            AppUtils.showInfoMessage(this, 0,
                    getResources().getString(R.string.d_information_torch_is_not_available_on_this_device));
            break;
        }
    }

    // ── Time display ──────────────────────────────────────────────────────────

    public void postClockUpdate() {
        // ClockTask calls this from its background thread; runOnUiThread moves the update onto the
        // main thread, where views may be changed.
        runOnUiThread(new ClockUpdater(this));
    }

    protected void refreshScreen(boolean showMsg) {
        try {
            showFragment(currentScreen, null, false, false, 0, null);
        } catch (Exception ignored) {}
    }

    // ── Layout helpers ────────────────────────────────────────────────────────

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The banner is torn down first because the setContentView inside initLayout replaces
            // the container it sits in.
            adManager.removeBanner();
            adManager.destroyBanner();
            // Saved before the rebuild and read back after it, so the screen number survives.
            saveScreenState();
            initLayout();
            restoreScreen();
            // initViews binds adContainer to the new layout before loadBanner uses it, and
            // restarts the clock thread.
            initViews();
            setupDrawer();
            adManager.loadBanner(getApplicationContext(), adContainer);
            adManager.initInterstitial(getApplicationContext());
            adManager.setCloseListener(this);
            adManager.pauseBanner();
            updateNavigationMenu();
        } catch (Exception ignored) {}
    }

    private void initLayout() {
        try {
            // LocaleHelper runs before setContentView, so whatever it changes in the app's
            // configuration is in place when the layout is inflated.
            LocaleHelper.applyLocale(getApplicationContext(), "1");
            setContentView(R.layout.activity_main);
        } catch (Exception ignored) {}
    }

    // ── Info dialog ───────────────────────────────────────────────────────────

    void showInfoDialog(int actionCode, Object object) {
        try {
            String titlePart, messagePart, positivePart, negativePart;
            // Each known code fills all four texts; 7 and 8 share the title and buttons, with 8
            // adding the no-permission sentence to the message.
            switch (actionCode) {
            case 7:  titlePart = getResources().getString(R.string.s_permissions_needed);
                     messagePart = getResources().getString(R.string.s_need_permissions_gps);
                     positivePart = getResources().getString(R.string.button_ok);
                     negativePart = getResources().getString(R.string.button_dont); break;
            case 8:  titlePart = getResources().getString(R.string.s_permissions_needed);
                     messagePart = getResources().getString(R.string.s_need_permissions_gps)
                                + ". " + getResources().getString(R.string.s_no_permissions);
                     positivePart = getResources().getString(R.string.button_ok);
                     negativePart = getResources().getString(R.string.button_dont); break;
            case 9:  titlePart = getResources().getString(R.string.l_buy_button);
                     messagePart = getResources().getString(R.string.d_buy_full_version);
                     positivePart = getResources().getString(R.string.button_ok);
                     negativePart = getResources().getString(R.string.button_dont); break;
            case 50: titlePart = getResources().getString(R.string.s_rodo_title);
                     messagePart = getResources().getString(R.string.s_rodo_withdrawal_of_consent);
                     positivePart = getResources().getString(R.string.button_ok);
                     negativePart = getResources().getString(R.string.button_dont); break;
            // Unknown codes leave the title empty, and the check below then shows nothing.
            default: titlePart = ""; messagePart = ""; positivePart = ""; negativePart = "";
            }
            // onDialogPositiveClick acts on the same codes 9 and 50.
            if (!titlePart.equals(""))
                MessageDialogFragment.newInstance(actionCode, titlePart, messagePart,
                        positivePart, negativePart, "", 0L, 0.0, 0.0)
                        .show(getFragmentManager(), "dialog");
        } catch (Exception ignored) {}
    }

    // ── Action handling ───────────────────────────────────────────────────────

    public void onDialogPositiveClick(int actionCode, long loc_date, double lat, double lon) {
        // Only 9 and 50 act: 9 opens the store page for the package variant chosen by true, 50
        // shows consent dialog 2 and then 1.
        switch (actionCode) {
        case 9:
            try { AppUtils.openMarketPage(getApplicationContext(),
                      AppUtils.getPackageNameVariant(getApplicationContext(), true)); } catch (Exception ignored) {}
            break;
        case 50:
            try { AppUtils.showConsentDialog(2, this, this);
                  AppUtils.showConsentDialog(1, this, this); } catch (Exception ignored) {}
            break;
        }
    }

    // ── Event handling ────────────────────────────────────────────────────────

    public void onEventIdle(int eventCode) {}

    public class ClockTask implements Runnable {
        /**
         * volatile so a stop requested from the main thread is seen by the loop on the clock
         * thread.
         */
        private volatile boolean stopRequested = false;
        private void setStopRequested(boolean requested) { if (stopRequested != requested) stopRequested = requested; }
        public void requestStop() { setStopRequested(true); }

        @Override
        public void run() {
            setStopRequested(false);
            while (!Thread.currentThread().isInterrupted() && !stopRequested) {
                try {
                    // While paused the loop only sleeps; nothing is posted.
                    if (isResumed) {
                        // lastClockCheck belongs to the activity, so a restarted thread keeps the
                        // same spacing of at most one showInterstitial call per 30 s.
                        if (TimeUtils.currentTimeMillis() - lastClockCheck
                                > 30000L) {
                            adManager.showInterstitial(false);
                            lastClockCheck = TimeUtils.currentTimeMillis();
                        }
                        postClockUpdate();
                    }
                    // One-second tick; an interrupt from onPause or initViews usually lands during
                    // this sleep.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag when it throws, so setting it again is what
                    // makes the loop condition end the thread.
                    Thread.currentThread().interrupt();
                } catch (Exception ignored) {}
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are set up before super.onCreate and before any screen number is read from
        // them.
        preferences = new AppPreferences(this);
        preferences.resetDefaults(false);

        super.onCreate(savedInstanceState);
        try {
            // Layout first, then screen number, views and drawer; views and drawer need the
            // inflated layout.
            initLayout();
            handler = new Handler();
            startTorchService(savedInstanceState);
            restoreScreen();
            initViews();
            setupDrawer();

            // adManager is created after initViews, so the first banner load waits until onResume.
            adManager = new AdManager();

            // Receives uiHandler, so the controller's messages reach MessageHandler.
            torchService = new ServiceController(getApplicationContext(),
                    ServiceController.ServiceState.B_STS_ACTIVITY, uiHandler);

            CameraPermissions.ensureCameraPermission(this);

            needsReinit = true;

        } catch (Exception ignored) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Settings and our apps open screens 22 and 21; rate opens the store page for the package
        // variant chosen by false.
        case R.id.action_settings:  showFragment(22, null, false, false, 0, null); return true;
        case R.id.action_rate:      AppUtils.openMarketPage(this, AppUtils.getPackageNameVariant(this, false)); return true;
        case R.id.action_our_apps:  showFragment(21, null, true, false, 0, null); return true;
        default:                    return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            isResumed = false;
            // Only the most recent ClockTask is asked to stop. The interrupt also ends a thread whose
            // run has not begun yet, since run clears the stop request when it begins.
            if (clockTask != null) ((ClockTask) clockTask).requestStop();
            clockThread.interrupt();
            // Saved before the fragment is removed; the container then stays empty until a screen
            // is shown again.
            saveScreenState();
            removeFragment();
            adManager.destroyBanner();
            // Undoes the registration made in onResume; it throws if the receiver is not
            // registered, and the catch then skips the two steps after it.
            unregisterReceiver(torchReceiver);
            // With the intent cleared, sendTorchBroadcast sends nothing while paused.
            if (torchIntent != null) torchIntent = null;
            isResumed = false;
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            isResumed = true;
            // needsReinit is set by onCreate and at the end of each onResume, and cleared by
            // onRestart. So the layout is rebuilt only when returning from a stopped state;
            // otherwise only the clock that onPause stopped is started again.
            if (!needsReinit) {
                initLayout();
                restoreScreen();
                initViews();
                setupDrawer();
            } else {
                initViews();
                needsReinit = false;
            }

            // Marks the app enabled each time the activity comes to the front.
            preferences.setBoolean(AppPreferences.appEnabled, true);

            // Both actions are built from the package name variant: outgoing broadcasts use the
            // f_a_na_s action, and the receiver listens for f_s_na_a.
            String actionStr = AppUtils.getPackageNameVariant(getApplicationContext(), false)
                    + ".f_a_na_s";
            String actionBackStr = AppUtils.getPackageNameVariant(getApplicationContext(), false)
                    + ".f_s_na_a";
            try {
                // A new intent each resume, so no extras carry over from the previous session.
                torchIntent = new Intent(actionStr);
                registerReceiver(torchReceiver, new IntentFilter(actionBackStr));
            } catch (Exception ignored) {}

            torchService.handleTrigger(0, 0, null, null);

            // When the service is running it gets mode 3 right after the receiver is registered.
            if (ServiceMainApplication.isRunning())
                sendTorchBroadcast(3, false, false);

            // Ads are loaded into the adContainer that initViews just bound.
            adManager.loadBanner(getApplicationContext(), adContainer);
            adManager.initInterstitial(getApplicationContext());
            adManager.setCloseListener(this);
            adManager.pauseBanner();
            adManager.showInterstitial(false);

            // The promo reminder is checked only when the rate reminder returns false.
            if (!AppUtils.checkRateReminder(this))
                AppUtils.checkPromoReminder(this);

            AppUtils.showConsentDialog(1, this, this);

            licenseChecker = new AppLicenseChecker(getApplicationContext(), this,
                    preferences, uiHandler, false, false);
            // A failed license check finishes the activity and returns, skipping everything below.
            if (!licenseChecker.checkLicense("YOUR_LICENSE_PUBLIC_KEY")) { finish(); return; }

            // A non-empty text from disabledSuffix is shown to the user; an empty one shows
            // nothing.
            String blocked = AppUtils.disabledSuffix(adManager.isAdAvailable());
            if (!blocked.equals(""))
                AppUtils.showInfoMessage(getApplicationContext(), 0, blocked);
            updateNavigationMenu();
            isResumed = true;
            needsReinit = true;
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The banner is destroyed before adManager is dropped, since afterwards nothing here
            // can reach it.
            adManager.destroyBanner();
            adManager = null;
            handler = null;
            licenseChecker = null;
            preferences = null;
        } catch (Exception ignored) {}
    }

    @Override
    protected void onStart() { super.onStart(); }

    @Override
    protected void onStop() { super.onStop(); }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The application restores its state with uiHandler before the onStart and onResume that
        // follow a restart.
        try {
            ((TMApplication) getApplication()).onActivityRestore(this, uiHandler);
            needsReinit = false;
        } catch (Exception ignored) {}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The application saves its state before super stores the activity's own bundle.
        try {
            ((TMApplication) getApplication()).onActivitySaveState(this);
        } catch (Exception ignored) {}
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores application state with uiHandler, then runs the service trigger again.
        try {
            ((TMApplication) getApplication()).onActivityRestore(this, uiHandler);
            startTorchService(savedInstanceState);
        } catch (Exception ignored) {}
    }

    // ── Initialization ────────────────────────────────────────────────────────

    /**
     * Binds the ad container and time view and starts the clock thread
     */
    protected void initViews() {
        try {
            // Looked up again on every call because a new setContentView leaves earlier view
            // references pointing at the old layout.
            adContainer = findViewById(R.id.am_ll_admob);
            timeView = findViewById(R.id.am_tv_time);

            // Every call stops the previous clock thread, then starts a new one and replaces the
            // clockTask reference that onPause stops.
            if (clockTask != null) ((ClockTask) clockTask).requestStop();
            clockThread.interrupt();
            clockTask = new ClockTask();
            clockThread = new Thread(clockTask);
            clockThread.start();
        } catch (Exception ignored) {}
    }

    protected void startTorchService(Bundle savedInstanceState) {
        try {
            torchService.handleTrigger(0, 0, null, null);
            if (savedInstanceState != null) {
                savedInstanceState.containsKey("list_main_districtes");
            }
        } catch (Exception ignored) {}
    }

    // ── UI message handler ────────────────────────────────────────────────────

    class MessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            int arg1 = msg.arg1;
            // Codes: 100 re-applies the locale, 101 opens the info screen, 1 refreshes ads, 2
            // updates the drawer's torch item, 3 checks the reminder, 500 depends on arg1, 600
            // finishes the activity.
            if (what == 100) {
                applyLocale(1);
            }
            if (what == 101)              showFragment(20, null, true, false, 0, null);
            if (what == 1)                MainActivity.this.refreshAds();
            if (what == 2)                MainActivity.this.updateNavigationMenu();
            if (what == 3)                checkPurchaseReminder();

            // For 500, arg1 0 queues DialogShowTask with id 2, arg1 1 queues it with id 1, and
            // arg1 2 redraws the current screen.
            if (what == 500 && arg1 == 0) {
                MainActivity.this.postDelayedAction(2);
            }
            if (what == 500 && arg1 == 1) {
                MainActivity.this.postDelayedAction(1);
            }
            if (what == 500 && arg1 == 2) {
                refreshScreen(true);
            }

            if (what == 600)            MainActivity.this.finish();
            // Returning false lets the Handler's own handleMessage run too; the plain Handler
            // built here does nothing there.
            return false;
        }
    }

    public void postDelayedAction(int id) {
        // Posted rather than run directly, so the task runs after the current message has
        // finished; pendingAction keeps the latest one.
        pendingAction = new DialogShowTask(this, id);
        handler.post(pendingAction);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer =
                findViewById(R.id.am_drawer_layout);
        // An open drawer closes first; otherwise a non-torch screen goes back to the torch screen;
        // only on the torch screen does back count toward exit.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (selectMainMenuItem(1))
            return;
        else {
            long currentTime = TimeUtils.currentTimeMillis();
            // A second press within 1000 ms runs the application's exit hook and leaves; e.g.
            // presses at 5000 and 5800 ms exit, while 5000 and 6200 ms only show the hint again
            // and restart the window.
            if (currentTime - lastBackPressTime < 1000L) {
                ((TMApplication) getApplication()).onActivityExit(this);
                super.onBackPressed();
            } else {
                AppUtils.showInfoMessage(getApplicationContext(), 0,
                        getResources().getString(R.string.a_press_again_to_exit));
                lastBackPressTime = currentTime;
            }
        }
    }

    /**
     * Registered with AdManager in refreshAds, onResume and onConfigurationChanged;
     * BannerAdListener calls it after each banner load, and it does nothing here.
     */
    @Override
    public void onAdClosed() {}
}
