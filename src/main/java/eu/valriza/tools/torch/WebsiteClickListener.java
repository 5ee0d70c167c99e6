/*
 * Opens the page in the tf_www_company_full string with the fragment's activity when the website
 * button is clicked.
 */
package eu.valriza.tools.torch;

import android.view.View;

import eu.valriza.tools.torch.tools.AppUtils;

class WebsiteClickListener implements View.OnClickListener {

    final InfoFragment owner;

    WebsiteClickListener(InfoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        AppUtils.openWebPage(owner.getActivity(), owner.getResources().getString(R.string.tf_www_company_full));
    }

}
