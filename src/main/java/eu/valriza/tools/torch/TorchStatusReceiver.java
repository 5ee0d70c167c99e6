/*
 * Receives the service's status broadcasts for a TorchFragment. The started and screen-light flags
 * are copied into the fragment before the error check, so they change even when an error is
 * reported. When s_error is empty the fragment redraws and sends code 2 to its handler; any other
 * text is shown as a message.
 */
package eu.valriza.tools.torch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.valriza.tools.torch.tools.AppUtils;

class TorchStatusReceiver extends BroadcastReceiver {

    final TorchFragment owner;

    TorchStatusReceiver(TorchFragment torchFragment) {
        super();
        this.owner = torchFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String err = intent.getStringExtra("s_error");
            owner.torchOn = intent.getBooleanExtra("b_is_torch_started", false);
            owner.screenLightType = intent.getBooleanExtra("b_is_light_type_is_screen", false);
            // If s_error is missing, err is null, this call throws, and the catch skips both
            // branches.
            if (err.equals("")) {
                owner.refreshBackground();
                owner.refreshButton();
                owner.sendMessage(2, null);
            } else {
                AppUtils.showInfoMessage(owner.getActivity().getApplicationContext(), 0, err);
            }
        } catch (Exception e) {
        }
    }
}
