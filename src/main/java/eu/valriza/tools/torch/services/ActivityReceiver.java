/*
 * Handles broadcasts from the activity for the running service. It reloads preferences and widget
 * ids, then acts on the pair of "i_source" and "i_mode" extras: it sets the torch from extras,
 * refreshes the notification and widgets, reinitializes, or initializes and marks the app
 * disabled.
 */
package eu.valriza.tools.torch.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.valriza.tools.torch.keys.AppPreferences;

class ActivityReceiver extends BroadcastReceiver
{
	final ServiceMainApplication service;
	
	ActivityReceiver(ServiceMainApplication service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		try
		{
			int source, mode;
			
			ServiceMainApplication.mode = 1;
			source = intent.getIntExtra("i_source", 0);
			mode = intent.getIntExtra("i_mode", 0);
			
			// Preferences and widget ids are loaded before any branch, so the steps below see
			// current settings; any other source or mode value does only this reload.
			AppPreferences appPreferences = new AppPreferences(service.getApplicationContext());
			service.applyPreferences(appPreferences);
			service.loadWidgetIds(appPreferences);
			
			if (source == 1)
			{
				if (mode == 1)
				{
					boolean torchStarted = intent.getBooleanExtra("b_torch_started", false);
					// The static field is written first because the same value is then passed on
					// to setTorchState.
					ServiceMainApplication.torchUsedElsewhere = intent.getBooleanExtra("b_is_light_type_is_screen", false);
					service.setTorchState(torchStarted, ServiceMainApplication.torchUsedElsewhere, false, false, "activity");
				}
				
				if (mode == 2)
				{
					service.updateNotification();
					service.updateWidgets();
				}
			}
			
			if (source == 2)
			{
				if (mode == 1)
				{
					service.updateNotification();
					service.updateWidgets();
				}
				
				if (mode == 5)
				{
					service.cleanUp(2);
					service.initialize(2);
					service.updateNotification();
					service.updateWidgets();
				}
				
				if (mode == 6)
				{
					service.initialize(1);
					
					appPreferences.setBoolean(AppPreferences.appEnabled, false);
					ServiceMainApplication.torchActive = true;
				}
			}
		}
		catch (Exception ignore)
		{
		}
	}
}
