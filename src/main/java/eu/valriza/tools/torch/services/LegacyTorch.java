/*
 * Drives the flash through the old Camera API. detectCameras must run first: it fills the camera
 * list and sets available when a back camera with a usable flash exists. setTorch then opens that
 * camera on the first switch-on, keeps it open while the light is on, and releases it on
 * switch-off. Errors are printed and turned into null or false results, not thrown.
 */
package eu.valriza.tools.torch.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class LegacyTorch
{
    /**
     * Starts false and is only ever set to true, by detectCameras.
     */
    private Boolean available = false;
    private Context context;
    /**
     * The camera held open while the torch is lit; null while it is off.
     */
    private Camera camera = null;
    private ArrayList<CameraEntry> cameras = new ArrayList<>();
    
    public LegacyTorch(Context context)
    {
	    this.context = context;
    }
    
    private Camera openCamera(int cameraId)
    {
        Camera camera = null;
    
        try
        {
			camera = Camera.open(cameraId);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    
        return camera;
    }
    
    private int findTorchCameraIndex()
    {
        // Returns the list position of the first back-facing entry with a flash, or -1 if none.
        // Entries are added in camera id order from 0, so the position equals the camera id that
        // is passed to openCamera.
        int torchCamera = -1, i = 0;

        try
        {
            while (i < cameras.size())
            {
                CameraEntry entry = cameras.get(i);
				
				if (entry.facing == Camera.CameraInfo.CAMERA_FACING_BACK && entry.hasFlash)
				{
					torchCamera = i;
					break;
				}

                i++;
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            torchCamera = -1;
        }

        return torchCamera;
    }
    
    private Camera openTorchCamera()
    {
        Camera camera = null;
    
        try
        {
			// With no torch camera the index -1 reaches openCamera, whose catch turns a failed
			// open into null.
			camera = openCamera(findTorchCameraIndex());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    
        return camera;
    }
	
	public boolean isAvailable()
	{
		return available;
	}

    public boolean setTorch(boolean on, String reason)
    {
        boolean result = false;
        
        try
        {
        	// A switch-on reuses an already open camera; a switch-off with no open camera returns
        	// false.
        	if (camera == null && on)
                camera = openTorchCamera();
            
            if (camera == null)
                return false;
            
            if (on)
            {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                // The torch mode takes effect only while the preview runs.
                camera.startPreview();
            }
            else
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
         }
        
        return result;
    }
    
    @SuppressWarnings({"deprecation"})
    public void detectCameras()
    {
        try
        {
            cameras.clear();
            // Without the system flash feature the list stays empty and available is not set.
            boolean hasFlashFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    
            if (hasFlashFeature)
            {
				for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++)
				{
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, info);
					boolean hasFlash = false;
					Camera camera = null;
	
					try
					{
						// Each camera is opened just to read its flash modes and is released at
						// once, also when reading them fails, so a later open can succeed.
						camera = Camera.open(cameraId);
						Camera.Parameters parameters = camera.getParameters();
	
						// Example: supported modes of only "off" count as no flash, while "off"
						// and "torch" count as having one.
						if (parameters.getFlashMode() != null)
						{
							List<String> flashModes = parameters.getSupportedFlashModes();
		
							if (flashModes != null && !flashModes.isEmpty())
							{
								if (!(flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)))
									hasFlash = true;
							}
						}
	
						try
						{
							if (camera != null)
								camera.release();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
	
					}
					catch (Exception e)
					{
						e.printStackTrace();

						if (camera != null)
							camera.release();
					}
	
					CameraEntry cameraEntry = new CameraEntry(cameraId, info.facing, hasFlash);
					cameras.add(cameraEntry);
				}
			}
			
			if(findTorchCameraIndex() >= 0)
                available = true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
 
	/**
	 * One record per camera id, holding its facing and whether detectCameras found a usable flash.
	 */
	public class CameraEntry
	{
		int cameraId = -1;
		int facing = -1;
		boolean hasFlash = false;
		
		public CameraEntry(int cameraId, int facing, boolean hasFlash)
		{
			this.cameraId = cameraId;
			this.facing = facing;
			this.hasFlash = hasFlash;
		}
	}
}
