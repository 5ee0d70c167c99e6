/*
 * Records consent when the dialog's accept button is pressed. It stores the current epoch
 * milliseconds under dtAcceptance with a synchronous commit, and showConsentDialog treats any
 * nonzero value there as consent given.
 */
package eu.valriza.tools.torch.tools;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class AcceptConsentListener implements DialogInterface.OnClickListener
{
    final SharedPreferences preferences;

    AcceptConsentListener(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        long acceptanceTime = TimeUtils.currentTimeMillis();
        preferences.edit().putLong("dtAcceptance", acceptanceTime).commit();
    }
}
