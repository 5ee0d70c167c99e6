/*
 * Handles the rate dialog's don't-ask button. It stores the current time under
 * lastRealtimeClickCopy, which makes checkRateReminder stop showing the dialog, then cancels the
 * dialog.
 */
package eu.valriza.tools.torch.tools;

import android.content.Context;
import android.content.DialogInterface;

import eu.valriza.tools.torch.keys.AppPreferences;

final class DontAskAgainListener implements DialogInterface.OnClickListener
{
    final Context context;

    DontAskAgainListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppPreferences apprefs = new AppPreferences(context);
        long time = TimeUtils.currentTimeMillis();
        apprefs.setLong(AppPreferences.lastRealtimeClickCopy, time);
        dialog.cancel();
    }
}
