package eu.valriza.tools.torch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import eu.valriza.tools.torch.tools.AppUtils;

class RateAppClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int choice;

    RateAppClickListener(MainActivity activity, int choice) {
        this.activity = activity;
        this.choice = choice;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Choice 1 only checks the licence again; any other choice opens the market page for this app's
        // package variant and finishes the activity.
        if(this.choice == 1) {
            activity.licenseChecker.checkLicenseIfOnline(-1);
        } else {
            // Flag is set before the market page opens and the activity finishes.
            activity.marketOpened = true;
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + AppUtils.getPackageNameVariant(activity.getApplicationContext(), false)));
            this.activity.startActivity(intent);
            this.activity.finish();
        }

    }
}
