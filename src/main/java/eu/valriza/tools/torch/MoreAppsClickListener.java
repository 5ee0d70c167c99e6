/*
 * Passes the click to AppUtils.openCompanyWebsite with the fragment's activity.
 */
package eu.valriza.tools.torch;

import android.view.View;

import eu.valriza.tools.torch.tools.AppUtils;

class MoreAppsClickListener implements View.OnClickListener {

    final InfoFragment owner;

    MoreAppsClickListener(InfoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        AppUtils.openCompanyWebsite(owner.getActivity());
    }
}
