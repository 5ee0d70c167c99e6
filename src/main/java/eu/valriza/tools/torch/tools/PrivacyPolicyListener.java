/*
 * Opens the privacy address from a string resource through AppUtils.openWebPage when the consent
 * dialog's neutral button is pressed; consent stays unrecorded.
 */
package eu.valriza.tools.torch.tools;

import android.content.Context;
import android.content.DialogInterface;

import eu.valriza.tools.torch.R;

final class PrivacyPolicyListener implements DialogInterface.OnClickListener
{
    final Context context;

    PrivacyPolicyListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppUtils.openWebPage(context, context.getResources().getString(R.string.tf_google_politycy));
    }
}
