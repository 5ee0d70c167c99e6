package eu.valriza.tools.torch.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.valriza.tools.torch.keys.AppPreferences;

/**
 * Handles system broadcasts sent through ServiceController.broadcastCommand.
 */
class SystemReceiver extends BroadcastReceiver
{
	final ServiceMainApplication service;
	
	SystemReceiver(ServiceMainApplication service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		try
		{
			ServiceMainApplication.mode = 2;
			int operation = intent.getIntExtra("i_operation", 0);
			int mode = intent.getIntExtra("i_mode", 0);

			AppPreferences appPreferences = new AppPreferences(service.getApplicationContext());
			service.applyPreferences(appPreferences);
			service.loadWidgetIds(appPreferences);

			// The mode branches and the operation branch are separate, so one broadcast can do
			// both.
			if (mode == 1)
			{
				service.initialize(2);
				service.registerShakeSensor(2);
				service.sendStateBroadcast(ServiceMainApplication.torchLightOn, ServiceMainApplication.torchUsedElsewhere, "");
				service.updateNotification();
				service.updateWidgets();
			}

			if (mode == 2)
			{
				service.cleanUp(3);
			}

			// An operation 1 toggle happens only when the power button option is on, and never
			// during a phone call.
			if (operation == 1 && service.powerButtonEnabled)
			{
				if (!service.isPhoneInCall(service.getApplicationContext()))
				{
					if (!ServiceMainApplication.torchLightOn)
						service.setTorchState(true, ServiceMainApplication.torchUsedElsewhere, true, false, "receiver");
					else
						service.setTorchState(false, ServiceMainApplication.torchUsedElsewhere, true, false, "receiver");
				}
			}
		}
		catch (Exception ignore)
		{
		}
	}
}
