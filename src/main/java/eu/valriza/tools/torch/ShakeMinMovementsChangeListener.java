/*
 * Pre-save hook for a settings preference, built with the SettingsFragment, that approves any new
 * value, so the widget's choice becomes the stored setting.
 */
package eu.valriza.tools.torch;

import android.preference.Preference;

/**
 * Accepts every new value, so the preference is always stored as given.
 */
class ShakeMinMovementsChangeListener implements Preference.OnPreferenceChangeListener {

    final SettingsFragment owner;

    ShakeMinMovementsChangeListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false instead would veto the change.
        return true;
    }
}
