/*
 * Toggles the torch on a shake when shake control is enabled, ignoring shakes within 2000 ms of
 * the previous accepted one. Mode 4 marks the shake as the source, and the log records the state
 * being switched to.
 */
package eu.valriza.tools.torch.services;

import eu.valriza.tools.torch.tools.ReportLogger;
import eu.valriza.tools.torch.tools.TimeUtils;

class ShakeHandler implements ShakeDetector.ShakeListener
{
	final ServiceMainApplication service;
	
	ShakeHandler(ServiceMainApplication service)
	{
		this.service = service;
	}
	
	@Override
	public void onShake()
	{
		if (service.shakeEnabled)
		{
			long ts = TimeUtils.currentTimeMillis() - service.lastTimestamp;
			
			if (ts > 2000)
			{
				ServiceMainApplication.mode = 4;
				// The timestamp is taken before switching, so a slow switch still counts toward
				// the 2000 ms pause.
				service.lastTimestamp = TimeUtils.currentTimeMillis();
				
				ReportLogger.ReportType t = service.getStateType(ServiceMainApplication.torchLightOn);

				ReportLogger logger = new ReportLogger(service.getApplicationContext(), ReportLogger.ReportSource.RSS_SERVICE_MAIN_APPLICATION);
				logger.log(t, "shake listener=" + !ServiceMainApplication.torchLightOn, false);

				if (!ServiceMainApplication.torchLightOn)
					service.setTorchState(true, ServiceMainApplication.torchUsedElsewhere, false, true, "onShake");
				else
					service.setTorchState(false, ServiceMainApplication.torchUsedElsewhere, false, true, "onShake");
			}
		}
	}
}
