/*
 * Broadcast receiver that reapplies the activity's mode only when the intent's integer extra
 * i_mode equals 2; other values are ignored, and so is a missing extra, which reads as 0.
 */
package eu.valriza.tools.torch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ModeChangeReceiver extends BroadcastReceiver {
    final MainActivity activity;

    ModeChangeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        // Exceptions from reading the intent or applying the mode are swallowed.
        try {
            if(intent.getIntExtra("i_mode", 0) == 2) {
                activity.applyMode();
            }
        } catch (Exception e) {
        }

    }
}
