/*
 * Closes the rate dialog through cancel() when its neutral button is pressed, storing nothing.
 */
package eu.valriza.tools.torch.tools;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener
{
    CancelListener()
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
