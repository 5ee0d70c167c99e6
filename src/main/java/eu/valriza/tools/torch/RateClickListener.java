/*
 * Opens the market page for this app's package name variant through AppUtils when the rate button
 * is clicked.
 */
package eu.valriza.tools.torch;

import android.view.View;

import eu.valriza.tools.torch.tools.AppUtils;

class RateClickListener implements View.OnClickListener {

    final InfoFragment owner;

    RateClickListener(InfoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        AppUtils.openMarketPage(owner.getActivity(), AppUtils.getPackageNameVariant(owner.getActivity(), false));
    }

}
