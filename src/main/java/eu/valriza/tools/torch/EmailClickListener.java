/*
 * Opens a mail to the tf_email address with the package name variant as subject and an empty body.
 */
package eu.valriza.tools.torch;

import android.view.View;

import eu.valriza.tools.torch.tools.AppUtils;

class EmailClickListener implements View.OnClickListener {

    final InfoFragment owner;

    EmailClickListener(InfoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        String email = owner.getResources().getString(R.string.tf_email);
        String subject = AppUtils.getPackageNameVariant(owner.getActivity(), false);
        String content = "";
        AppUtils.sendMail(owner.getActivity(), email, subject, content);
    }
}
