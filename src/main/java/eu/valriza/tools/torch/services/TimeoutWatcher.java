package eu.valriza.tools.torch.services;

import eu.valriza.tools.torch.tools.TimeUtils;

/**
 * Switches the torch off once it has stayed on too long, polling once per second.
 */
class TimeoutWatcher implements Runnable
{
	final ServiceMainApplication service;

	TimeoutWatcher(ServiceMainApplication service)
	{
		this.service = service;
	}
	
	@Override
	public void run()
	{
		try
		{
			do
			{
				if (service.startPending)
				{
					if (ServiceMainApplication.torchLightOn)
					{
						long ts = (TimeUtils.currentTimeMillis() - ServiceMainApplication.lastEventTime);

						// autoOffDelay is in seconds, and 0 turns the timeout off. Example: 30
						// switches off once more than 30000 ms have passed since lastEventTime.
						if(service.autoOffDelay > 0 && ts > (service.autoOffDelay * 1000))
							service.setTorchState(false, ServiceMainApplication.torchUsedElsewhere, false, false, "alarm");

						Thread.sleep(1000);
					}
					else
						service.startPending = false;
				}
			} while (service.startPending);
		}
		catch (Exception ignore)
		{
		}
	}
}
