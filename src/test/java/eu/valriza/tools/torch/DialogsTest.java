/*
 * Robolectric tests for MainActivity's dialogs and timed prompts: rating, the promotion start, the
 * full-version offer, consent withdrawal, licence results, banner refresh and interstitial steps.
 * Before each test the preferences return to defaults, a non-zero dtAcceptance keeps the consent
 * dialog away, and a fake browser is installed so store and mail links resolve; AppHost.tearDown
 * runs after each test. The time rules are driven by writing timestamps into AppPreferences
 * relative to TimeUtils.currentTimeMillis rather than by moving a clock.
 */
package eu.valriza.tools.torch;

import static eu.valriza.tools.torch.AppHost.app;
import static eu.valriza.tools.torch.AppHost.choose;
import static eu.valriza.tools.torch.AppHost.idle;
import static eu.valriza.tools.torch.AppHost.openedPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.tools.TimeUtils;

/**
 * Runs under Robolectric, so Android classes work on the JVM, with shadows used to inspect
 * dialogs, intents and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static final long HOUR = 3600000L;
    /**
     * DAY is 86,400,000 ms and HOUR is 3,600,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    /**
     * Built on the Robolectric application; JUnit creates a new instance of this class for each
     * test.
     */
    private final AppPreferences preferences = new AppPreferences(app());

    @Before
    public void firstRunDone() {
        preferences.resetDefaults(false);
        // Without dtAcceptance the Privacy dialog opens on launch (see ScreensTest) and would be
        // the latest dialog in place of the ones checked here; commit writes synchronously, so the
        // launch that follows sees it.
        app().getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit()
                .putLong("dtAcceptance", 1L).commit();
        AppHost.installBrowser();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    private static void press(AlertDialog dialog, int button) {
        // performClick runs the button's handler, and idle then lets any work it posted finish.
        dialog.getButton(button).performClick();
        idle();
    }

    private void dayPassed(String key) {
        // Stores now − 86,400,000 − 3,600,000, that is 25 hours ago, so a rule needing one full
        // day since this time is clearly met.
        preferences.setLong(key, TimeUtils.currentTimeMillis() - DAY - HOUR);
    }

    private static AlertDialog reopenAndGetDialog(ActivityController<MainActivity> controller) {
        // Reset first, so getLatestAlertDialog returns null unless the resume itself shows a
        // dialog.
        ShadowAlertDialog.reset();
        // pause then resume reruns the activity's resume-time checks without rebuilding it.
        controller.pause().resume();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateDialogOkOpensTheStoreAndNeverAsksAgain() {
        dayPassed(AppPreferences.lastRateFlag);
        ActivityController<MainActivity> controller = AppHost.launch();
        // With lastRateFlag more than a day old, the launch alone shows the rate dialog.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please rate", shadowOf(rate).getTitle().toString());
        assertEquals("If you like Torch, please take a moment to rate it. Thank you!",
                shadowOf(rate).getMessage().toString());

        press(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=eu.valriza.tools.torch", openedPage());
        // Even with lastLimitSync a day old, no dialog returns after OK, so OK stops the prompt
        // for good.
        dayPassed(AppPreferences.lastLimitSync);
        assertNull(reopenAndGetDialog(controller));
    }

    @Test
    public void rateDialogCancelAsksADayLaterAndDontNeverAsks() {
        dayPassed(AppPreferences.lastRateFlag);
        ActivityController<MainActivity> controller = AppHost.launch();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        // Right after the neutral button nothing shows; once lastLimitSync is a day old the dialog
        // comes back, so that key times the repeat.
        assertNull(reopenAndGetDialog(controller));

        dayPassed(AppPreferences.lastLimitSync);
        AlertDialog again = reopenAndGetDialog(controller);
        assertEquals("Please rate", shadowOf(again).getTitle().toString());
        // After the negative button a further day's wait still brings no dialog.
        press(again, DialogInterface.BUTTON_NEGATIVE);
        dayPassed(AppPreferences.lastLimitSync);
        assertNull(reopenAndGetDialog(controller));
    }

    @Test
    public void promoStartsAfterTwoDaysOrThirtyOnceAnAppWasOpenedFromOurApps() {
        preferences.setLong(AppPreferences.lastRealtimeClickCopy, 1L);
        ActivityController<MainActivity> controller = AppHost.launch();
        long now = TimeUtils.currentTimeMillis();

        // A lastRealtimeClick one day old starts nothing; the launch already cleared its own
        // starts, so a null here means the resume started nothing.
        preferences.setLong(AppPreferences.lastRealtimeClick, now - DAY);
        controller.pause().resume();
        assertNull(shadowOf(app()).getNextStartedActivity());

        preferences.setLong(AppPreferences.lastRealtimeClick, now - 3 * DAY);
        controller.pause().resume();
        // Three days old passes the two-day limit, and the resume starts MainActivity again, which
        // this test takes as the promotion.
        Intent promo = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), promo.getComponent().getClassName());

        // A fresh lastAlarmSync, which a tap in the apps grid also sets (see ScreensTest), raises
        // the limit to thirty days, so three days no longer start anything.
        preferences.setLong(AppPreferences.lastAlarmSync, now);
        preferences.setLong(AppPreferences.lastRealtimeClick, now - 3 * DAY);
        controller.pause().resume();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static AlertDialog messageDialog(MainActivity activity) {
        // The drawer's message dialogs are shown by a DialogFragment tagged "dialog"; its
        // AlertDialog is fetched so buttons can be pressed.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void buyFullVersionOkOpensTheProStorePage() {
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_buy_full_version);
        press(messageDialog(activity), DialogInterface.BUTTON_NEGATIVE);
        // The negative button dismisses without opening any page.
        assertNull(openedPage());

        choose(activity, R.id.nav_buy_full_version);
        press(messageDialog(activity), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=eu.valriza.tools.torchpro", openedPage());
        // The positive button opens the pro store page while the activity stays open, unlike the
        // unlicensed buy dialog below.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withdrawingConsentAsksForItAgain() {
        MainActivity activity = AppHost.open();
        choose(activity, R.id.nav_withdrawal_of_consent);
        // Cleared so the latest dialog afterwards is one raised by the withdrawal.
        ShadowAlertDialog.reset();
        press(messageDialog(activity), DialogInterface.BUTTON_POSITIVE);
        // Withdrawal resets dtAcceptance to 0 and at once shows the Privacy consent dialog again.
        assertEquals(0L, app().getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getLong("dtAcceptance", 0L));
        assertEquals("Privacy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static AlertDialog licenceStatus(MainActivity activity, int status) {
        ShadowAlertDialog.reset();
        // Sends message 500 with the status as arg1 through the activity's uiHandler; the tests
        // below show status 0 giving the buy dialog and status 1 the retry dialog.
        activity.uiHandler.obtainMessage(500, status, 0).sendToTarget();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unlicensedBuyDialogOpensTheStoreAndFinishes() {
        MainActivity activity = AppHost.open();
        assertTrue(activity.getFragmentManager().findFragmentByTag("fragment_const") instanceof TorchFragment);
        AlertDialog buy = licenceStatus(activity, 0);
        assertEquals("This application is not licensed. Please buy it from the store.",
                shadowOf(buy).getMessage().toString());
        press(buy, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://market.android.com/details?id=eu.valriza.tools.torch", openedPage());
        // Unlike the full-version offer, this path finishes the activity after opening the store.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlicensedRetryChecksAgainAndCloseFinishes() {
        MainActivity activity = AppHost.open();
        AlertDialog retry = licenceStatus(activity, 1);
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(retry, DialogInterface.BUTTON_POSITIVE);
        // Retry keeps the dialog showing and the activity open; only the negative button below
        // finishes it.
        assertTrue(retry.isShowing());
        assertFalse(activity.isFinishing());

        press(retry, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    private static AdManager adManager(MainActivity activity) throws Exception {
        // adManager is private, so it is read through reflection.
        Field field = MainActivity.class.getDeclaredField("adManager");
        field.setAccessible(true);
        return (AdManager) field.get(activity);
    }

    @Test
    public void bannerIsRebuiltOnlyByThe30And45SecondRules() throws Exception {
        MainActivity activity = AppHost.open();
        LinearLayout container = activity.findViewById(R.id.am_ll_admob);
        // The container is hidden at start and, after a rebuild and idle, hidden again.
        assertEquals(View.GONE, container.getVisibility());
        AdManager ads = adManager(activity);
        View banner = container.getChildAt(0);

        activity.refreshAds();
        // A plain refresh right after opening keeps the same banner view.
        assertSame(banner, container.getChildAt(0));

        long now = TimeUtils.currentTimeMillis();
        ads.adLoaded = true;
        ads.lastAdTime = now - 10000L;
        ads.setTimestamp(now - 31000L);
        activity.refreshAds();
        // The timestamp is 31 s old, past the 30 s rule, but the last ad is only 10 s old, under
        // 45 s, so the same view stays.
        assertSame(banner, container.getChildAt(0));

        ads.lastAdTime = now - 46000L;
        activity.refreshAds();
        // Once lastAdTime is 46 s old both limits are passed and a new banner view replaces the
        // old one.
        assertNotSame(banner, container.getChildAt(0));
        idle();
        assertEquals(View.GONE, container.getVisibility());
    }

    /** Counts the interstitial attempts that checkPurchaseReminder makes. */
    static class CountingAdManager extends AdManager {
        int attempts;

        @Override
        public boolean tryShowInterstitial() {
            // Counted before the real call, so attempts include calls that show no ad.
            attempts++;
            return super.tryShowInterstitial();
        }
    }

    private static void backFromInfo(MainActivity activity) {
        choose(activity, R.id.nav_info);
        // A trip to the info screen and back is what each step below uses to make the activity run
        // its interstitial check.
        activity.onBackPressed();
    }

    @Test
    public void interstitialIsTriedOnlyOnceTheStepHasPassed() throws Exception {
        MainActivity activity = AppHost.open();
        CountingAdManager ads = new CountingAdManager();
        Field field = MainActivity.class.getDeclaredField("adManager");
        field.setAccessible(true);
        // The counting manager replaces the activity's own, so the counts come from the activity's
        // real calls.
        field.set(activity, ads);
        long now = TimeUtils.currentTimeMillis();

        // A reference time of now gives a gap just over 28 days and so the 2-hour step.
        preferences.setLong(AppPreferences.lastRateFlag, now);
        // lastAdmobLoad one hour ago is inside the 2-hour step, so no attempt is made.
        preferences.setLong(AppPreferences.lastAdmobLoad, now - HOUR);
        backFromInfo(activity);
        assertEquals(0, ads.attempts);

        // Three hours ago passes the 2-hour step, giving one attempt.
        preferences.setLong(AppPreferences.lastAdmobLoad, now - 3 * HOUR);
        backFromInfo(activity);
        assertEquals(1, ads.attempts);

        // A reference time two days ahead gives 26 days and the 4-hour step.
        preferences.setLong(AppPreferences.lastRateFlag, now + 2 * DAY);
        // lastAdmobLoad is still three hours old, under the 4-hour step, so the count stays at 1.
        backFromInfo(activity);
        assertEquals(1, ads.attempts);
    }
}
