/*
 * Handles system broadcasts: while the app is enabled, screen on and off events are timed to
 * detect a quick sequence of presses, and a boot broadcast with auto start turns the app on. Times
 * of earlier screen events sit in an instance field holding pressCount minus one slots, so a
 * sequence is tracked only across calls on the same receiver object. A full sequence inside the
 * press window fires trigger 1 on the controller, otherwise the oldest slot is overwritten and the
 * service run trigger 0 is requested. Any exception is caught and written to the report log.
 */
package eu.valriza.tools.torch.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.tools.ReportLogger;
import eu.valriza.tools.torch.tools.TimeUtils;

/****************************************************************************
 ** The class reacts to system events.
 ****************************************************************************/

public class ReceiverSystemEvent
        extends BroadcastReceiver
{
    /**
     * Intent reference (never assigned).
     */
    Intent lastIntent = null;

    /**
     * Controller object.
     */
    private ServiceController controller = null;

    /**
     * Array of timestamps for press sequence.
     */
    private long[] screenTimestamps = null;

    //  .....................................................................
    /**
     * Method of receiver.
     */

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean runRequest = false;
        // Carries bit 0 into every later handleTrigger call of this broadcast, including the
        // sequence trigger and the final run trigger.
        int checkFlags = 0;

        try {
            //  Get current time.

            long timeNow = TimeUtils.currentTimeMillis();

            AppPreferences sharedPrefs = new AppPreferences(context);
            // The snapshot is read once, so later writes in this call, such as enabling the app on
            // boot, do not change the settings seen below.
            AppPreferences.SettingsSnapshot settings = sharedPrefs.loadSettings();

            String action = intent.getAction();

            //  Create logger.

            ReportLogger reportLogger = new ReportLogger(context, ReportLogger.ReportSource.RSS_RECEIVER_SYSTEM_EVENT);

            reportLogger.log(ReportLogger.ReportType.RST_INFO, "onReceiveA=" + action, false);

            //  Create Controller object.

            controller = new ServiceController(context, ServiceController.ServiceState.C_STS_RECEIVER_SYSTEM,  null);

            //  Handle screen events only when enabled.
            if (settings.appEnabledFlag)
            {
                if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))
                {
                    runRequest = true;

                    //  On screen on, flag a service check at most every 10 seconds.

                    if (action.equals(Intent.ACTION_SCREEN_ON))
                    {
                        long lastCheckTime = sharedPrefs.getLong(AppPreferences.lastServiceCheck);
                        long currentTime = TimeUtils.currentTimeMillis();

                        // Example: last check at 5000 ms and now 16000 ms gives 11000, above the
                        // 10000 ms limit, so a check is flagged and its time stored.
                        if (currentTime - lastCheckTime > 10 *1000)
                        {
                            sharedPrefs.setLong(AppPreferences.lastServiceCheck, currentTime);
                            // Bit 0 of checkFlags is set only when a check is due; it rides along
                            // with later triggers.
                            checkFlags |= 1;
                        }
                    }

                    //  Notify controller on screen off.

                    if (action.equals(Intent.ACTION_SCREEN_OFF))
                    {
                        controller.handleTrigger(2, 2, null, null);
                    }
                }

                //  Check the screen event sequence.

                if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_SCREEN_OFF))
                {
                    // Rebuilds the slots when pressCount has changed since they were made,
                    // dropping the old times.
                    if (screenTimestamps != null && screenTimestamps.length != settings.pressCount - 1) {
                        screenTimestamps = null;
                    }

                    if (screenTimestamps == null) {
                        screenTimestamps = new long[settings.pressCount - 1];
                    }

                    String logLine = "";

                    for (int i = 0; i < screenTimestamps.length; i ++) {
                        logLine += "  " + TimeUtils.formatMillis(screenTimestamps[i], "mm:ss.SSS");
                    }

                    logLine += "  " + TimeUtils.formatMillis(timeNow, "mm:ss.SSS");

                    // Finds the oldest stored time; zeros from a fresh or reset array count as
                    // oldest, giving a huge gap that cannot fit the window.
                    int indexMin = 0;
                    long minValue = screenTimestamps[indexMin];

                    for (int i = 1; i < screenTimestamps.length; i ++)
                    {
                        if (screenTimestamps[i] < minValue) {
                            indexMin = i;
                            minValue = screenTimestamps[i];
                        }
                    }

                    minValue = timeNow - minValue;

                    logLine += "  " + TimeUtils.formatMillis(minValue, "mm:ss.SSS");

                    // Example: pressCount 4 gives three slots; slots 1000, 2000, 3000 with now
                    // 4500 give a gap of 3500 ms, inside a 5 second window, so the sequence fires.
                    if (minValue < settings.pressWindowSeconds *1000)
                    {
                        logLine += "  &";

                        controller.handleTrigger(1, checkFlags, null, null);

                        // Clearing the slots means the next sequence needs a full new set of
                        // events before it can fire again.
                        for (int i = 0; i < screenTimestamps.length; i ++) {
                            screenTimestamps[i] = 0;
                        }

                        runRequest = false;
                    }

                    else
                    {
                        // Replacing the oldest slot keeps the most recent events, so the gap
                        // always spans the last pressCount events including this one.
                        screenTimestamps[indexMin] = timeNow;

                        runRequest = true;
                    }

                    reportLogger.log(ReportLogger.ReportType.RST_INFO, "onReceiveB=" + logLine, false);
                }
            }

            // Boot is handled whether or not the app was enabled, and it requests a service run on
            // its own.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && settings.autoStartEnabled)
            {
                sharedPrefs.setBoolean(AppPreferences.appEnabled,true);

                runRequest = true;
            }

            //  Run background service.

            if (runRequest)
            {
                reportLogger.log(ReportLogger.ReportType.RST_INFO, "run service", false);
                controller.handleTrigger(0, checkFlags, null, null);
            }
        }

        catch (Exception exception)
        {
            // A new logger is made here because the one from the try block is out of scope and may
            // not have been created.
            ReportLogger reportLogger = new ReportLogger(context, ReportLogger.ReportSource.RSS_RECEIVER_SYSTEM_EVENT);
            reportLogger.log(ReportLogger.ReportType.RST_ERROR, "exc=" + exception.getMessage(), false);
        }
    }
}
