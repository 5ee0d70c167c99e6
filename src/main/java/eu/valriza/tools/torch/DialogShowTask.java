/*
 * Calls the activity's showDialog with the choice fixed at construction, so a dialog can be shown
 * later from a Runnable.
 */
package eu.valriza.tools.torch;

class DialogShowTask implements Runnable {
    final MainActivity activity;
    final int choice;

    DialogShowTask(MainActivity activity, int choice) {
        this.activity = activity;
        this.choice = choice;
    }

    public void run() {
        activity.showDialog(choice);
    }
}
