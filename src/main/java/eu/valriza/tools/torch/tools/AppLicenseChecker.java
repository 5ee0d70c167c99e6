/*
 * Decides whether the app license must be verified online and reports the outcome to a Handler as
 * message 500 with a status in arg1. checkLicense reads the stored encrypted record through
 * getStoredStatus. It then either sends status 2 at once, starts an online check whose
 * LicenseCallback sends the result later, or saves fresh license data. saveLicenseData and
 * clearLicenseData write the device ID, version and time to preferences, encrypted with AesUtils.
 * checkLicense sets deviceId and licenseStatus and the callback reads them, so checkLicense must
 * run first.
 */
package eu.valriza.tools.torch.tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;

import eu.valriza.tools.torch.keys.AppPreferences;

/**
 * Checks if the app license is valid.
 */
public class AppLicenseChecker {

    private Context context;

    private Activity activity;

    private boolean forceCheck = false;

    private com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback;

    private boolean licenseEnabled = true;

    private AppPreferences preferences;

    private Handler handler;

    /**
     * Created only inside checkLicense when the stored status is below 1; checkLicenseIfOnline
     * uses it without creating it.
     */
    private eu.valriza.tools.torch.tools.LicenseChecker licenseChecker = null;

    public String deviceId = "";

    /**
     * Result of getStoredStatus: 1 is valid, -1 is missing or stored for another device, -2 is
     * outdated. LicenseCallback reads it to choose which status to send.
     */
    public int licenseStatus = 0;

    // Salt for the license obfuscator
    private static final byte[] salt = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Constructor
     *
     * Parameters:
     *   Context context    Context object
     *   Activity activity  Activity object
     */
    public AppLicenseChecker(
        Context context,
        Activity activity,
        AppPreferences preferences,
        Handler handler,
        boolean licenseEnabled,
        boolean forceCheck
    ) {
        this.context = context;
        this.activity = activity;
        this.handler = handler;
        this.preferences = preferences;
        this.licenseEnabled = licenseEnabled;
        this.forceCheck = forceCheck;
    }

    /**
     *  Check if the license is stored, the device ID is the same and the record is not outdated
     *
     * @return int -1: no valid stored license, -2: stored license is outdated, 1: ok!
     */
    private int getStoredStatus() {
        // A failure while loading leaves record null, which is handled the same as no stored data
        // and gives -1.
        RecordLoader.StoredRecord record = null;
        try {
            RecordLoader recordLoader = new RecordLoader(preferences);
            record = recordLoader.loadRecord(); // Load stored record
        } catch (Exception e) {
            // Nothing to do!
        }

        int status = 1;
        // No stored data for any reason
        if (record == null || record.name.equals("") || record.token.equals("") || record.stamp.equals("")) {
            status = -1;
        } else {
            // Stored device ID is not identical
            if (!record.name.equals(this.deviceId)) {
                status = -1;
            } else {
                // Stored record is outdated
                if (record.elapsedTime > 1) {
                    status = -2;
                }
            }
        }
        return status;
    }

    /**
     *  Send status to handler
     */
    private void sendStatus(int messageId, int status) {
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.arg1 = status;
        msg.arg2 = 0;
        handler.sendMessage(msg);
    }

    /**
     * Save license data
     */
    private void saveLicenseData() {
        // Each value is encrypted separately. A failed encryption leaves the empty string, and
        // empty values are never written, so the previously stored value stays.
        String encryptedDeviceId = "";
        try {
            encryptedDeviceId = AesUtils.encryptToHex(AesUtils.getKey(), this.deviceId);
        } catch (Exception e) {
            // Nothing to do!
        }
        try {
            if (!encryptedDeviceId.equals("")) {
                preferences.setString(
                    AppPreferences.lastDownloadLimit,
                    encryptedDeviceId
                );
            }
            // If storing the ID or the version throws, the catch returns and the time below is not
            // updated.
            String versionName = AppUtils.getPackageInfoValue(activity, 3);
            if (!versionName.equals("")) {
                String encryptedVersionName = AesUtils.encryptToHex(AesUtils.getKey(), versionName);
                preferences.setString(
                    AppPreferences.lastDownloadVersion,
                    encryptedVersionName
                );
            }
        } catch (Exception e) {
            return;
        }
        try {
            String encryptedTime = "";
            try {
                // The time is stored in whole minutes: milliseconds divided by 60000, so for
                // example 120000 ms is stored as 2.
                Calendar cal = Calendar.getInstance();
                encryptedTime = AesUtils.encryptToHex(
                    AesUtils.getKey(),
                    AppUtils.longToString(cal.getTimeInMillis() / (1000*60))
                ); // Time in minutes
            } catch (Exception e) {
                // Nothing to do!
            }
            if (!encryptedTime.equals("")) {
                preferences.setString(AppPreferences.lastDownloadDate, encryptedTime);
            }
        } catch (Exception e) {
            // Nothing to do!
        }
    }

    /**
     * Clear license data
     */
    private void clearLicenseData() {
        // Only the ID and the version are blanked; the stored time is left as it is.
        try {
            preferences.setString(
                AppPreferences.lastDownloadLimit,
                ""
            );
            preferences.setString(
                AppPreferences.lastDownloadVersion,
                ""
            );
        } catch (Exception e) {
            // Nothing to do!
        }
    }

    /**
     * Check license online
     */
    public void checkLicenseIfOnline(int status) {

        boolean checked = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info != null) {
                    // A network counts as online if it is connected or merely available.
                    if (info.isConnected() || info.isAvailable()) {
                        licenseChecker.checkAccess(licenseCallback);
                        checked = true;
                    }
                }
            }
        } catch (Exception e) {
            // Nothing to do!
        }
        // When no online check was started, only status -1 produces a message (status 1); status
        // -2 sends nothing here.
        if (!checked) {
            if (status == -1) {
                sendStatus(500, 1);
            }
        }
    }

    /**
     * Check license
     *
     * Parameters:
     *   String publicKey  Public key for license encoding
     *
     *  Returns:
     *    false: A forced check is not allowed for this device
     *    true: Otherwise
     */
    public boolean checkLicense(String publicKey) {

        // Must be set before getStoredStatus, which compares the stored name with this ID.
        deviceId = AppUtils.getAndroidId(context);
        licenseStatus = getStoredStatus();

        // Force check?
        if (forceCheck) {
            if (!AppUtils.isBlockedDevice(deviceId)) {
                return false;
            }
        }

        if (licenseEnabled) {
            // The checker is built only when the stored record is missing, foreign or outdated.
            if (licenseStatus < 0) {

                boolean isOnline = AppUtils.isNetworkAvailable(context);

                // Set up License checker
                licenseCallback = new LicenseCallback();

                licenseChecker = new eu.valriza.tools.torch.tools.LicenseChecker(
                    context,
                    new com.google.android.vending.licensing.n(
                        context,
                        new com.google.android.vending.licensing.AESObfuscator(
                            salt,
                            context.getPackageName(),
                            deviceId
                        )
                    ),
                    publicKey
                );
                boolean doCheck = false;
                // Example: status -2 while offline gives doCheck false, so status 2 is sent and
                // the stored record stays in use. Status -1 always goes to the online path.
                if ((isOnline && licenseStatus == -2) || licenseStatus == -1) {
                    doCheck = true;
                }
                // A forced check skips the online path, stores fresh data and sends status 2.
                if (forceCheck) {
                    doCheck = false;
                    saveLicenseData();
                }
                if (doCheck) {
                    // The stored record is blanked first; only a callback that reaches a() saves
                    // it again.
                    clearLicenseData();
                    this.checkLicenseIfOnline(licenseStatus);
                } else {
                    sendStatus(500, 2);
                }
            }
            // Every status below 1 has already sent its message above or waits for the callback,
            // so the method returns here to avoid sending status 2 a second time.
            if (licenseStatus != 1) {
                return true;
            }
        } else {
            // With licensing disabled, a forced check sends status 0. Otherwise fresh data is
            // saved and status 2 is sent below.
            if (forceCheck) {
                sendStatus(500, 0);
                return true;
            }
            saveLicenseData();
        }
        // Reached with a valid stored record (status 1) or with licensing disabled and no forced
        // check.
        sendStatus(500, 2);
        return true;
    }

    /*
     * License callback class.
     */
    private class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {

        /**
         * Sends status 2 and stores fresh license data, unless the activity is finishing, in which
         * case it does neither.
         */
        @Override
        public void a(int result) {
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            sendStatus(500, 2);
            saveLicenseData();
        }

        /**
         * Sends status 0 even when the activity is finishing.
         */
        @Override
        public void b(int result) {
            sendStatus(500, 0);
        }

        /**
         * The result code is read according to the stored status. For -1, 291 sends 1 and any
         * other code sends 0. For -2, 291 sends nothing and any other code sends 0.
         */
        @Override
        public void c(int result) {

            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            if (licenseStatus == -1) {
                if (result == 291) {
                    sendStatus(500, 1);
                } else {
                    sendStatus(500, 0);
                }
            }
            if (licenseStatus == -2) {
                if (result != 291) {
                    sendStatus(500, 0);
                }
            }
        }
    }
}
