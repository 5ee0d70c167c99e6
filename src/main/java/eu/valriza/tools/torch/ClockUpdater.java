/*
 * Each time it runs, writes the current time, formatted as HH:mm:ss, into the activity's time
 * view.
 */
package eu.valriza.tools.torch;

import eu.valriza.tools.torch.tools.TimeUtils;

class ClockUpdater implements Runnable {
    final MainActivity activity;

    ClockUpdater(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Any failure is swallowed, so the previous text stays shown.
        try {
            String time = TimeUtils.formatNow("HH:mm:ss");
            activity.timeView.setText(time);
        } catch (Exception e) {
        }

    }
}
