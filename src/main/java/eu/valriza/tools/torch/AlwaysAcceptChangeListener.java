/*
 * Accepts every change to the preference it is attached to by returning true, so the new value is
 * always stored.
 */
package eu.valriza.tools.torch;

import android.preference.Preference;

// preference change
class AlwaysAcceptChangeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;

	AlwaysAcceptChangeListener(SettingsFragment owner)
	{
		this.owner = owner;
	}

	// on preference change
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		return true;
	}
}
