/*
 * Button listener that passes the dialog's request code, database id and coordinates to
 * MainActivity.onDialogPositiveClick. The values are fixed when the dialog is built. The host
 * activity is looked up at click time and must be MainActivity.
 */
package eu.valriza.tools.torch.tools;

import android.content.DialogInterface;

import eu.valriza.tools.torch.MainActivity;

class PositiveButtonListener implements DialogInterface.OnClickListener {
    final MessageDialogFragment dialog;
    final int requestCode;
    final long dbId;
    final double latitude;
    final double longitude;

    PositiveButtonListener(
        MessageDialogFragment dialog,
        int requestCode,
        long dbId,
        double latitude,
        double longitude
    ) {
        this.dialog = dialog;
        this.requestCode = requestCode;
        this.dbId = dbId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = (MainActivity) this.dialog.getActivity();
        activity.onDialogPositiveClick(
            requestCode,
            dbId,
            latitude,
            longitude
        );
    }
}
