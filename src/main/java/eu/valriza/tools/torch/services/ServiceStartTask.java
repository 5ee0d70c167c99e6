/*
 * Runs after handleTrigger starts the service. It polls up to ten times 500 ms apart, about 5
 * seconds, for a non-empty service identifier, records it on the controller and, for system
 * receiver and widget callers, sends the pending command. The starting flag is cleared whether or
 * not an identifier arrived.
 */
package eu.valriza.tools.torch.services;

class ServiceStartTask implements Runnable
{
	final ServiceController controller;
	final int operation;
	final int mode;
	final int[] widgetIds;

	ServiceStartTask(ServiceController controller, int operation, int mode, int[] widgetIds)
	{
		this.controller = controller;
		this.operation = operation;
		this.mode = mode;
		this.widgetIds = widgetIds;
	}
	
	@Override
	public void run()
	{
		try
		{
			String identifier = ServiceMainApplication.getIdentifier();
			int i = 0;

			while(identifier.equals("") && i < 10)
			{
				i++;
				Thread.sleep(500);
				identifier = ServiceMainApplication.getIdentifier();
			}

			if(!identifier.equals(""))
			{
				controller.identifier = identifier;

				if (controller.state == ServiceController.ServiceState.C_STS_RECEIVER_SYSTEM || controller.state == ServiceController.ServiceState.D_STS_WIDGET)
					controller.broadcastCommand(operation, mode, widgetIds);
			}

			controller.starting = false;
		}
		catch (Exception ignore)
		{
		}
	}
}
