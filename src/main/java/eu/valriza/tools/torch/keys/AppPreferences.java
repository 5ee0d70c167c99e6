/*
 * Wraps the app's default SharedPreferences behind named keys, typed getters and setters, and a
 * one-call snapshot of the user settings. resetDefaults seeds or resets values through
 * putTypedValue, which uses the prefs field that resetDefaults sets just before. Every getter and
 * setter fetches the default preferences again itself. The int, long and boolean setters change
 * only keys that already exist, so resetDefaults(false) must have run once before they take
 * effect; setString writes in any case. Getters fall back to zero, false or an empty string when a
 * key is missing or cannot be read.
 */
package eu.valriza.tools.torch.keys;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.TimeUtils;

public class AppPreferences {
    private Context context;
    /**
     * Reassigned by each accessor before use; putTypedValue reads it without fetching, so there it
     * relies on resetDefaults having just set it.
     */
    private SharedPreferences prefs;
    /**
     * The key strings, not these field names, are what stored data is found by, so changing a
     * string leaves the value saved under the old key unread.
     */
    public static String lastAlarmSync = "aals";
    public static String lastRealtimeClick = "rlc";

    public AppPreferences(Context ctx) {
        context = ctx;
    }

    public static String lastServiceCheck = "service_lch",
            lastAdmobLoad = "admob_ls",
            activeWidgets = "list_avtive_widgets",
            actualFragment = "non_pref_i_fragment_actual",
            languageList = "pref_d_lp_language_list",
            notificationActive = "pref_n_cbp_active",
            vibrationActive = "pref_n_cbp_vibration_active",
            flashlightAutoOffDelay = "pref_g_lp_auto_switch_off_flashlight_after",
            autoStart = "pref_g_cbp_autostart",
            logsEnabled = "pref_g_cbp_logs_on_off",
            powerButtonFunctionActive = "pref_p_cbp_active_function_power_button",
            powerButtonWindow = "pref_p_lp_press_power_button_3_times_within",
            powerButtonPressCount = "pref_p_lp_press_power_button_x_times",
            shakeFunctionActive = "pref_s_cbp_active_function_shake_device",
            shakeMinMovements = "pref_s_lp_minimum_number_movements_register_shake",
            shakeMaxRecordTime = "pref_s_lp_maximum_recording_time_of_one_shake",
            shakeThreshold = "pref_s_lp_shake_threshold_level",
            lastPowerButtonClicks = "non_pref_last_clicks_power_button",
            lastTorch = "non_pref_last_torch",
            lastShakeClicks = "non_pref_last_clicks_shake",
            showLimitsWindow = "non_pref_show_limits_window",
            appEnabled = "non_pref_actual_app_enable",
            lastDownloadLimit = "dl",
            lastDownloadDate = "dd",
            lastDownloadVersion = "dv",
            lastRateFlag = "rfi",
            lastLimitSync = "rls",
            lastRealtimeClickCopy = "rlcc",
            lastAlarmSyncCopy = "aalsc";


    /**
     * Tells putTypedValue how to parse the text value before storing it.
     */
    public enum ValueType {
        STRING,
        INT,
        BOOLEAN,
        LONG;
    }

    /**
     * Writes in only two cases. If the key is missing and overwrite is false, it fills in a
     * default. If the key exists and overwrite is true, it resets the value. A missing key with
     * overwrite true, or an existing key with overwrite false, is left alone. Int and long values
     * are parsed from the text first, and a NumberFormatException goes to the caller.
     */
    private void putTypedValue(final SharedPreferences.Editor editor,
                               String key, String value, ValueType valueType, boolean overwrite) {
        if (!prefs.contains(key) && !overwrite || prefs.contains(key) && overwrite)
            switch (valueType) {
                case INT:
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case BOOLEAN:
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                case LONG:
                    editor.putLong(key, Long.parseLong(value));
                    break;
                // Any other type falls through to the string case.
                default:
                case STRING:
                    editor.putString(key, value);
                    break;
            }
    }

    /**
     * Starts from the constructor values and replaces each field from storage. getBoolean yields
     * false for a missing key, so an unseeded store gives false here rather than the true passed
     * to the constructor. A missing numeric key reaches AppUtils.parseInteger as an empty string,
     * because getString returns that instead of its default. If a step throws, that field and all
     * later ones keep their constructor values.
     */
    public SettingsSnapshot loadSettings() {
        SettingsSnapshot result = new SettingsSnapshot("#",
                true,
                true,
                true,
                true,
                3,
                3,
                120,
                true,
                2,
                500,
                4,
                false);
        try {
            result.language = getString(languageList, "#");
            result.notificationEnabled = getBoolean(notificationActive);
            result.vibrationEnabled = getBoolean(vibrationActive);
            result.powerButtonEnabled = getBoolean(powerButtonFunctionActive);
            result.autoStartEnabled = getBoolean(autoStart);
            result.pressWindowSeconds = AppUtils.parseInteger(getString(powerButtonWindow, "3"));
            result.pressCount = AppUtils.parseInteger(getString(powerButtonPressCount, "3"));
            result.autoOffDelay = AppUtils.parseInteger(getString(flashlightAutoOffDelay, "0"));
            result.shakeEnabled = getBoolean(shakeFunctionActive);
            result.shakeMinMovements = AppUtils.parseInteger(getString(shakeMinMovements, "3"));
            result.shakeMaxTime = AppUtils.parseInteger(getString(shakeMaxRecordTime, "1000"));
            result.shakeThresholdLevel = AppUtils.parseInteger(getString(shakeThreshold, "4"));
            result.appEnabledFlag = getBoolean(appEnabled);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A missing key gives an empty string, not def, because def is passed only after contains has
     * succeeded. A value stored under another type makes getString throw ClassCastException; that
     * is caught and also gives an empty string.
     */
    public String getString(String key, String def) {
        String result = "";
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key))
                result = prefs.getString(key, def);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Does nothing when the key is absent, so it cannot create a key. commit writes synchronously,
     * and its result is ignored.
     */
    public void setInt(String key, int value) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(key, value);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same rule as setInt: an absent key is not created.
     */
    public void setLong(String key, long value) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(key, value);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same rule as setInt: only existing keys change.
     */
    public void setBoolean(String key, boolean value) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, value);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * With overwrite false, it fills in every key listed here that is missing and keeps existing
     * values. With overwrite true, the first block is skipped, so language, the download, sync and
     * click values, activeWidgets and appEnabled are kept. The remaining settings go back to their
     * defaults only where they already exist. All changes share one editor and one commit, so a
     * parse exception anywhere skips the commit and nothing from this call is stored.
     */
    public void resetDefaults(final boolean overwrite) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (!overwrite) {
                putTypedValue(editor, languageList, "#", ValueType.STRING, overwrite);
                putTypedValue(editor, lastDownloadLimit, "", ValueType.STRING, overwrite);
                putTypedValue(editor, lastDownloadDate, "", ValueType.STRING, overwrite);
                putTypedValue(editor, lastDownloadVersion, "", ValueType.STRING, overwrite);
                // Seeded with the current time, turned into text and parsed back to a long by
                // putTypedValue; lastAlarmSyncCopy below is seeded the same way.
                putTypedValue(editor, lastRateFlag, AppUtils.longToString(TimeUtils.currentTimeMillis()), ValueType.LONG, overwrite);
                putTypedValue(editor, lastLimitSync, "0", ValueType.LONG, overwrite);
                putTypedValue(editor, lastRealtimeClickCopy, "0", ValueType.LONG, overwrite);
                putTypedValue(editor, lastAlarmSyncCopy, AppUtils.longToString(TimeUtils.currentTimeMillis()), ValueType.LONG, overwrite);
                putTypedValue(editor, lastRealtimeClick, "0", ValueType.LONG, overwrite);
                putTypedValue(editor, lastAlarmSync, "0", ValueType.LONG, overwrite);
                putTypedValue(editor, lastServiceCheck, "0", ValueType.LONG, overwrite);
                putTypedValue(editor, activeWidgets, "", ValueType.STRING, overwrite);
                putTypedValue(editor, lastAdmobLoad, "0", ValueType.LONG, overwrite);
                putTypedValue(editor, appEnabled, "false", ValueType.BOOLEAN, overwrite);
            }
            // The numeric list settings below are stored as strings, which is why loadSettings
            // reads them with getString and parses them.
            putTypedValue(editor, actualFragment, "0", ValueType.INT, overwrite);
            putTypedValue(editor, notificationActive, "true", ValueType.BOOLEAN, overwrite);
            putTypedValue(editor, vibrationActive, "true", ValueType.BOOLEAN, overwrite);
            putTypedValue(editor, powerButtonFunctionActive, "true", ValueType.BOOLEAN, overwrite);
            putTypedValue(editor, powerButtonWindow, "3", ValueType.STRING, overwrite);
            putTypedValue(editor, powerButtonPressCount, "3", ValueType.STRING, overwrite);
            putTypedValue(editor, flashlightAutoOffDelay, "120", ValueType.STRING, overwrite);
            putTypedValue(editor, autoStart, "true", ValueType.BOOLEAN, overwrite);
            putTypedValue(editor, logsEnabled, "false", ValueType.BOOLEAN, overwrite);
            putTypedValue(editor, lastPowerButtonClicks, "", ValueType.STRING, overwrite);
            putTypedValue(editor, lastTorch, "", ValueType.STRING, overwrite);
            putTypedValue(editor, lastShakeClicks, "", ValueType.STRING, overwrite);
            putTypedValue(editor, showLimitsWindow, "false", ValueType.BOOLEAN, overwrite);
            putTypedValue(editor, shakeFunctionActive, "true", ValueType.BOOLEAN, overwrite);
            putTypedValue(editor, shakeMinMovements, "3", ValueType.STRING, overwrite);
            putTypedValue(editor, shakeMaxRecordTime, "1000", ValueType.STRING, overwrite);
            putTypedValue(editor, shakeThreshold, "4", ValueType.STRING, overwrite);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A missing key or a value stored under another type yields false.
     */
    public boolean getBoolean(String key) {
        boolean result = false;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key))
                result = prefs.getBoolean(key, false);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A missing key or a value stored under another type yields 0.
     */
    public int getInt(String key) {
        int result = 0;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key))
                result = prefs.getInt(key, 0);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Unlike the other setters, this writes even when the key is absent, so it can create keys.
     */
    public void setString(String key, String value) {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A missing key or a value stored under another type yields 0.
     */
    public long getLong(String key) {
        long result = 0l;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key))
                result = prefs.getLong(key, 0l);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Holder filled once by loadSettings; later changes to storage do not reach it, and changing
     * its fields writes nothing back.
     */
    public class SettingsSnapshot {
        public String language;
        public boolean notificationEnabled;
        public boolean vibrationEnabled;
        public boolean powerButtonEnabled;
        public boolean autoStartEnabled;
        public int pressWindowSeconds;
        public int pressCount;
        public int autoOffDelay;
        public boolean shakeEnabled;
        public int shakeMinMovements;
        public int shakeMaxTime;
        public int shakeThresholdLevel;
        public boolean appEnabledFlag;

        public SettingsSnapshot(
                String language,
                boolean notificationEnabled,
                boolean vibrationEnabled,
                boolean powerButtonEnabled,
                boolean autoStartEnabled,
                int pressWindowSeconds,
                int pressCount,
                int autoOffDelay,
                boolean shakeEnabled,
                int shakeMinMovements,
                int shakeMaxTime,
                int shakeThresholdLevel,
                boolean appEnabledFlag) {
            this.language = language;
            this.notificationEnabled = notificationEnabled;
            this.vibrationEnabled = vibrationEnabled;
            this.powerButtonEnabled = powerButtonEnabled;
            this.autoStartEnabled = autoStartEnabled;
            this.pressWindowSeconds = pressWindowSeconds;
            this.pressCount = pressCount;
            this.autoOffDelay = autoOffDelay;
            this.shakeEnabled = shakeEnabled;
            this.shakeMinMovements = shakeMinMovements;
            this.shakeMaxTime = shakeMaxTime;
            this.shakeThresholdLevel = shakeThresholdLevel;
            this.appEnabledFlag = appEnabledFlag;
        }

    }
}
