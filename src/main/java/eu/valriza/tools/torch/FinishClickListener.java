/*
 * Dialog button listener that finishes the activity whichever button was pressed, ignoring both
 * the dialog and the button index.
 */
package eu.valriza.tools.torch;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    FinishClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
