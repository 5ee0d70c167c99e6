/*
 * Opens this app's store page, built from the store base string plus the package name variant,
 * when the version-check button is clicked.
 */
package eu.valriza.tools.torch;

import android.view.View;

import eu.valriza.tools.torch.tools.AppUtils;

class CheckVersionClickListener implements View.OnClickListener {

    final InfoFragment owner;

    CheckVersionClickListener(InfoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The activity is read from the owner at click time, not when the listener is created.
        String uri = owner.getActivity().getResources().getString(R.string.tf_www_play_google_com);
        uri += AppUtils.getPackageNameVariant(owner.getActivity(), false);
        AppUtils.openWebPage(owner.getActivity(), uri);
    }
}
