/*
 * Picks the torch backend on init: LegacyTorch below Android M, recorded as api 4, and
 * TorchController2 from M on, recorded as api 5. switchTorch logs each request and forwards it to
 * the chosen backend; before init, api is -1 and it returns false.
 */
package eu.valriza.tools.torch.services;

import android.content.Context;
import android.os.Build;

import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.ReportLogger;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "WeakerAccess"})
public class TorchController
{
	private Context context;
	// Holds what init read, the availability from LegacyTorch or the value of getTorchOn from
	// TorchController2, not whether the light is lit.
	private Boolean torchOn = false;
	private int api = -1;
	private int maxTries = 100;
	private LegacyTorch legacyTorch = null;
	private TorchController2 camera2Torch = null;
	
	public TorchController(Context context)
	{
		this.context = context;
	}
	
	public boolean isTorchOn()
	{
		return torchOn;
	}
	
	public boolean switchTorch(boolean on, String reason)
	{
		boolean result = false;
		
		try
		{
			ReportLogger logger = new ReportLogger(context, ReportLogger.ReportSource.RSS_SERVICE_MAIN_APPLICATION);
			logger.log(ReportLogger.ReportType.RST_INFO, "V=" + AppUtils.intToString(api) + " SWITCH TORCH " + on + " " + reason, false);
			
			if (api == 4 && legacyTorch != null)
				result = legacyTorch.setTorch(on, reason);
			
			if (api == 5 && camera2Torch != null)
				result = camera2Torch.setTorchMode(on, reason);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void init()
	{
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				if (legacyTorch == null)
					legacyTorch = new LegacyTorch(context);
				
				// Once the flag is true, later init calls skip the camera scan.
				if (!torchOn)
					legacyTorch.detectCameras();
				
				torchOn = legacyTorch.isAvailable();
				api = 4;
			}
			
			if (!torchOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (camera2Torch == null)
					camera2Torch = new TorchController2(context);
				
				if (!torchOn)
					camera2Torch.loadCameras();
				
				torchOn = camera2Torch.getTorchOn();
				
				api = 5;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
