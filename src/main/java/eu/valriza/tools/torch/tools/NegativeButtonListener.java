/*
 * Button listener that reports a negative click to the host activity through onEventIdle, passing
 * the dialog's request code. The host must be MainActivity, or the cast fails at click time.
 */
package eu.valriza.tools.torch.tools;

import android.content.DialogInterface;

import eu.valriza.tools.torch.MainActivity;

class NegativeButtonListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment dialog;
    final int requestCode;

    NegativeButtonListener(
        MessageDialogFragment dialog,
        int requestCode
    ) {
        this.dialog = dialog;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = (MainActivity) this.dialog.getActivity();
        activity.onEventIdle(requestCode);
    }
}
