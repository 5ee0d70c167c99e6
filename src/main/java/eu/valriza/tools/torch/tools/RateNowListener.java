/*
 * Handles the rate dialog's positive button. It opens the store page for this app's own package
 * name, stores the current time under lastRealtimeClickCopy so checkRateReminder stops, and
 * cancels the dialog. The time is stored even if no store page opened.
 */
package eu.valriza.tools.torch.tools;

import android.content.Context;
import android.content.DialogInterface;

import eu.valriza.tools.torch.keys.AppPreferences;

final class RateNowListener implements DialogInterface.OnClickListener
{
    final Context context;

    RateNowListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppUtils.openMarketPage(context, AppUtils.getPackageNameVariant(context, false));

        AppPreferences apprefs = new AppPreferences(context);
        long time = TimeUtils.currentTimeMillis();
        apprefs.setLong(AppPreferences.lastRealtimeClickCopy, time);
        dialog.cancel();
    }
}
