/*
 * Waits up to ten checks 500 ms apart, about 5 seconds, for the torch to become active. It then
 * stops the main service and its alarm, clears the controller's starting flag and sends message
 * 600 to its handler.
 */
package eu.valriza.tools.torch.services;

class ServiceBootTask implements Runnable
{
	final ServiceController controller;
	
	ServiceBootTask(ServiceController controller)
	{
		this.controller = controller;
	}
	
	@Override
	public void run()
	{
		try
		{
			boolean torchActive = ServiceMainApplication.isTorchActive();
			int i = 0;

			while (!torchActive && i < 10)
			{
				i++;
				Thread.sleep(500);
				torchActive = ServiceMainApplication.isTorchActive();
			}

			ServiceController.stopMainService(controller.context, null, true, false, true);
			controller.starting = false;
			controller.sendMessage(600);
		}
		catch (Exception ignore)
		{
		}
	}
}
