/*
 * Finishes the held activity when the consent dialog's reject button is pressed, with no
 * acceptance stored.
 */
package eu.valriza.tools.torch.tools;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener
{
    final Activity activity;

    ExitListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
