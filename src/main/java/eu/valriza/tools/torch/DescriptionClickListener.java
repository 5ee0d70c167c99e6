/*
 * Handles a click on a preference by having the owning settings fragment send message what 101 to
 * its handler, and reports the click as handled.
 */
package eu.valriza.tools.torch;

import android.preference.Preference;

// preference clicked
class DescriptionClickListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment owner;

	DescriptionClickListener(SettingsFragment owner)
	{
		this.owner = owner;
	}

	// on preference clicked
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		owner.sendMessageWhat(101);
		return true;
	}
}
