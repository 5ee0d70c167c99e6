/*
 * OnPreferenceChangeListener kept with its SettingsFragment; since its answer never varies, the
 * stored value is whatever the preference widget produced.
 */
package eu.valriza.tools.torch;

import android.preference.Preference;

/**
 * Accepts every new value, so the preference is always stored as given.
 */
class ShakeMaxRecordTimeChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsFragment owner;

    ShakeMaxRecordTimeChangeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Android stores the value only after this returns true.
        return true;
    }
}
