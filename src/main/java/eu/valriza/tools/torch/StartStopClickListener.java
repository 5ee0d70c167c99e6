/*
 * Toggles the torch: reads the current state from ServiceMainApplication, broadcasts mode 1 asking
 * for the opposite state, then sends code 1 to the host handler, plus code 3 when the torch was
 * on.
 */
package eu.valriza.tools.torch;

import android.view.View;

import eu.valriza.tools.torch.services.ServiceMainApplication;

class StartStopClickListener implements View.OnClickListener {

    final TorchFragment owner;

    StartStopClickListener(TorchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.torchOn = ServiceMainApplication.isTorchLightOn();
            owner.screenLightType = ServiceMainApplication.isTorchUsedElsewhere();
            // The fragment fields keep the old state; only the broadcast carries the flipped
            // value, and the screen is redrawn later by TorchStatusReceiver.
            owner.broadcastState(1, !owner.torchOn, owner.screenLightType);
            owner.sendMessage(1, null);
            if (owner.torchOn) {
                owner.sendMessage(3, null);
            }
        } catch (Exception e) {
        }
    }

}
