/*
 * Asks at runtime for the camera permission when it is missing, on API 23 and above. Older
 * releases grant manifest permissions at install, so nothing is done there.
 */
package eu.valriza.tools.torch.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CameraPermissions
{
    public static void ensureCameraPermission(Activity onActivity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!hasCameraPermission(onActivity.getApplicationContext()) )
            {
                requestCameraPermission(onActivity);
            }
        }
    }

    private static boolean hasCameraPermission(Context ctx)
    {
        boolean retValue = false;
        try
        {
            // Any exception counts as not granted, which leads to a request.
            retValue = ( ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        }
        catch (Exception eee)
        {
            retValue = false;
        }
        return retValue;
    }

    private static void requestCameraPermission(Activity onActivity)
    {
        // When a rationale is due, a toast is shown before the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(onActivity, Manifest.permission.CAMERA))
        {
            AppUtils.showInfoMessage(onActivity.getApplicationContext(), 0, "Application needs permission to use your storage.");
        }

        // Request code 1 comes back in the activity's permission result callback. The answer
        // arrives later, so this method returns before the user decides.
        ActivityCompat.requestPermissions(onActivity, new String[]{Manifest.permission.CAMERA}, 1);
    }

} // class CameraPermissions
