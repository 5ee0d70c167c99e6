/*
 * Finds a rear-facing camera with a flash through the camera2 CameraManager and switches its torch
 * on or off. loadCameras must run first: it fills the cameras list with the non-front cameras,
 * picks currentCameraId through findBackCameraId, and raises the torchOn flag when one was found.
 * setTorchMode then drives the torch of that id. The CameraManager is fetched lazily by whichever
 * of the two methods runs first. Errors are caught rather than thrown, and the outer handlers log
 * them through ReportLogger.
 */
package eu.valriza.tools.torch.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import eu.valriza.tools.torch.tools.ReportLogger;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TorchController2
{
    private Context context;

    /**
     * Set true only by loadCameras when a torch camera id was found, and never reset to false.
     * setTorchMode does not touch it, so it reports that a camera was found, not whether the torch
     * is lit.
     */
    private Boolean torchOn = false;
    /**
     * Null until loadCameras runs, and an empty string when no rear camera with a flash was found.
     */
    private String currentCameraId;
    private CameraManager cameraManager = null;

    /**
     * Rebuilt by each loadCameras call, in the order getCameraIdList returns the ids.
     */
    private ArrayList<CameraInfo> cameras = new ArrayList<CameraInfo>();
    private int scanLimit = 200;

    public TorchController2(Context context)
    {
        this.context = context;
    }

    public class CameraInfo
    {
        String cameraId = "";
        int lensFacing = -1;
        boolean hasFlash = false;

        public CameraInfo(   String cameraId, int lensFacing,boolean hasFlash)
        {
            this.cameraId = cameraId;
            this.lensFacing = lensFacing;
            this.hasFlash = hasFlash;
        }

    } // CameraInfo

    /**
     * Returns the id of the first listed camera that faces back and has a flash, or an empty
     * string when none does. The list already excludes front cameras, but the facing check still
     * skips external lenses.
     */
    private String findBackCameraId()
    {
        String cameraId = "";
        try
        {
            for(int ii=0; ii<cameras.size(); ii++)
            {
                CameraInfo info = cameras.get(ii);
                if (    info.lensFacing == CameraCharacteristics.LENS_FACING_BACK &&
                        info.hasFlash == true   )
                {
                    cameraId = info.cameraId;
                    break;
                }
            } //for
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ReportLogger erl = new ReportLogger(context, ReportLogger.ReportSource.RSS_SERVICE_MAIN_APPLICATION);
            erl.log(ReportLogger.ReportType.RST_ERROR, "exce1="+e.getMessage(), false);
        }
        return (cameraId);
    } // findBackCameraId

    public boolean getTorchOn()
    {
        return (torchOn);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean setTorchMode(boolean onMode, String source)
    {
        boolean retValue = false;
        try
        {
            retValue = true;
            // An empty id means no torch camera exists, so nothing is attempted. Before
            // loadCameras the id is null, so equals throws and the catch below returns false.
            if (currentCameraId.equals("")) return false;
            if (cameraManager == null)
            {
                cameraManager = (CameraManager)context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            }
            // Below API 23 no torch call is made, yet the method still returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)   // Build.VERSION_CODES.M = 23	API 23: Android 6.0 (MARSHMALLOW)
            {
                if (onMode == true)
                {
                    cameraManager.setTorchMode(currentCameraId, true);
                }
                else
                {
                    cameraManager.setTorchMode(currentCameraId, false);
                }
            }
            retValue = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ReportLogger erl = new ReportLogger(context, ReportLogger.ReportSource.RSS_SERVICE_MAIN_APPLICATION);
            erl.log(ReportLogger.ReportType.RST_ERROR, "exce2="+e.getMessage(), false);
            retValue = false;
        }
        return retValue;
    }

    public void loadCameras()
    {
        try
        {
            // Clearing first keeps a reload from adding duplicate entries.
            cameras.clear();
            if (cameraManager == null)
            {
                cameraManager = (CameraManager)context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            }
            try
            {
                // front-facing cameras are skipped
                for (String camId : cameraManager.getCameraIdList())
                {
                    CameraCharacteristics camInfo = cameraManager.getCameraCharacteristics(camId);

                    Integer lensFacing = camInfo.get(CameraCharacteristics.LENS_FACING);
                    boolean isFront = false;
                    if ( (lensFacing != null) && (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)) isFront = true;

                    if (isFront == false)
                    {
                        // A missing facing or flash value is unboxed here or in the CameraInfo
                        // constructor and throws NullPointerException. The catch below then ends
                        // the scan but keeps the cameras already added.
                        boolean hasFlash = camInfo.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        CameraInfo cameraInfo = new CameraInfo(camId,lensFacing,hasFlash);
                        cameras.add(cameraInfo);
                    }
                }
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            // Runs even when the scan stopped early, so a back camera found before the failure is
            // still chosen.
            currentCameraId = findBackCameraId();
            if (!currentCameraId.equals("")) torchOn = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ReportLogger erl = new ReportLogger(context, ReportLogger.ReportSource.RSS_SERVICE_MAIN_APPLICATION);
            erl.log(ReportLogger.ReportType.RST_ERROR, "exce3=" + e.getMessage(), false);
        }
    } // loadCameras


} // TorchController2
