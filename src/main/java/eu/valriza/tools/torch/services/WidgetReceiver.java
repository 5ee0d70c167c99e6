/*
 * Applies widget commands from the i_widget_mode and widget_id extras to the service. Task 1
 * stores the active widget ids and redraws the widgets, task 2 drops removed ids from the stored
 * list, and task 3 stores the ids and toggles the torch.
 */
package eu.valriza.tools.torch.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.tools.AppUtils;

class WidgetReceiver extends BroadcastReceiver
{
	final ServiceMainApplication service;
	
	WidgetReceiver(ServiceMainApplication service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		try
		{
			ServiceMainApplication.mode = 3;
			int task = intent.getIntExtra("i_widget_mode", 0);
			
			AppPreferences appPreferences = new AppPreferences(service.getApplicationContext());
			// The app is marked enabled before the preferences are applied, so the service sees it
			// as enabled for every task.
			appPreferences.setBoolean(AppPreferences.appEnabled, true);
			service.applyPreferences(appPreferences);
			
			if (task == 1)
			{
				service.widgetIds = intent.getIntArrayExtra("widget_id");
				service.saveWidgetIds(appPreferences);
				service.updateWidgets();
			}
			
			if (task == 2)
			{
				service.loadWidgetIds(appPreferences);
				service.removedWidgetIds = intent.getIntArrayExtra("widget_id");
				
				if (service.widgetIds != null)
				{
					// Example: stored ids 3, 5 and 7 with 5 removed give "3,7,", which is saved
					// and then read back by loadWidgetIds.
					String ids = "";

					for (int i = 0; i < service.widgetIds.length; i++)
					{
						Boolean found = false;

						for (int j = 0; j < service.removedWidgetIds.length; j++)
						{
							if (service.widgetIds[i] == service.removedWidgetIds[j])
							{
								found = true;
								break;
							}
						}

						if (!found)
							ids += AppUtils.intToString(service.widgetIds[i]) + ",";
					}
					
					appPreferences.setString(AppPreferences.activeWidgets, ids);
				}
				
				service.loadWidgetIds(appPreferences);
			}
			
			if (task == 3)
			{
				service.widgetIds = intent.getIntArrayExtra("widget_id");
				service.saveWidgetIds(appPreferences);
				
				if (ServiceMainApplication.torchLightOn)
					service.setTorchState(false, ServiceMainApplication.torchUsedElsewhere, false, false, "widget");
				else
					service.setTorchState(true, ServiceMainApplication.torchUsedElsewhere, false, false, "widget");
			}
		}
		catch (Exception ignore)
		{
		}
	}
}
