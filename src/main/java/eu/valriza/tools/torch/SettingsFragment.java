/*
 * Shows the app's settings screen and keeps it in step with the default shared preferences.
 * onCreate inflates the preference XML, binds each preference to a field, attaches change and
 * click listeners and link intents, copies stored values into the widgets, fills summaries, and
 * only then registers the fragment for shared-preference changes. Afterwards each stored change
 * refreshes that preference's summary and, for most keys, broadcasts a mode number on an intent
 * whose action is built from the package name variant. A language change instead marks a reload
 * and sends a message to the handler passed to the constructor, as does a click on the description
 * entry.
 */
package eu.valriza.tools.torch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.LocaleHelper;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private boolean initialized = true;

	/**
	 * Default shared preferences, assigned in onCreate and read by refreshPreferenceValues and the
	 * summary walk; null before onCreate runs.
	 */
	private SharedPreferences prefs;
	private Intent launchIntent;

	ListPreference languagePref;
	ListPreference autoOffDelayPref;
	CheckBoxPreference autoStartPref;
	CheckBoxPreference powerButtonFunctionPref;
	ListPreference powerButtonWindowPref;
	ListPreference powerButtonPressCountPref;
	CheckBoxPreference shakeFunctionPref;
	ListPreference shakeMinMovementsPref;
	ListPreference shakeMaxRecordTimePref;
	ListPreference shakeThresholdPref;
	CheckBoxPreference notificationPref;
	CheckBoxPreference vibrationPref;

	/**
	 * Link and description entries; each stays null when its key is absent from the loaded XML,
	 * and later steps check for that.
	 */
	Preference descriptionPref;
	Preference websitePref;
	Preference emailPref;
	Preference ratePref;
	Preference morePref;
	Preference privacyPref;

	/**
	 * Set by reloadAfterChange just before the reload message is sent.
	 */
	private boolean reloading = false;
	/**
	 * Set before the first language-triggered reload and never cleared here, so it gates that
	 * reload to once per fragment instance.
	 */
	private boolean busy = false;

	AppPreferences store = null;
	/**
	 * Target of every message this fragment sends; supplied only through the constructor.
	 */
	private Handler handler;

	////////////////////////////////////////////////////////////////////////

	// keeps the handler that receives this fragment's messages
	@SuppressLint("ValidFragment")
	public SettingsFragment(Handler handler)
	{
		this.handler = handler;
	}

	////////////////////////////////////////////////////////////////////////

	private void refreshPreferenceValues()
	{
		// Copies stored values into the widgets: a missing string key falls back to the list's
		// first entry value and a missing boolean to false, so each list needs at least one entry
		// value and every field must be bound, or an exception ends the call.
		languagePref.setValue(prefs.getString(AppPreferences.languageList, languagePref.getEntryValues()[0].toString()));

		autoOffDelayPref.setValue(prefs.getString(AppPreferences.flashlightAutoOffDelay, autoOffDelayPref.getEntryValues()[0].toString()));

		notificationPref.setChecked(prefs.getBoolean(AppPreferences.notificationActive, false));
		powerButtonFunctionPref.setChecked(prefs.getBoolean(AppPreferences.powerButtonFunctionActive, false));

		powerButtonWindowPref.setValue(prefs.getString(AppPreferences.powerButtonWindow, powerButtonWindowPref.getEntryValues()[0].toString()));
		powerButtonPressCountPref.setValue(prefs.getString(AppPreferences.powerButtonPressCount, powerButtonPressCountPref.getEntryValues()[0].toString()));
		vibrationPref.setChecked(prefs.getBoolean(AppPreferences.vibrationActive, false));

		shakeFunctionPref.setChecked(prefs.getBoolean(AppPreferences.shakeFunctionActive, false));

		shakeMinMovementsPref.setValue(prefs.getString(AppPreferences.shakeMinMovements, shakeMinMovementsPref.getEntryValues()[0].toString()));
		shakeMaxRecordTimePref.setValue(prefs.getString(AppPreferences.shakeMaxRecordTime, shakeMaxRecordTimePref.getEntryValues()[0].toString()));
		shakeThresholdPref.setValue(prefs.getString(AppPreferences.shakeThreshold, shakeThresholdPref.getEntryValues()[0].toString()));
	}

	// send a message with the given what to the handler
	final void sendMessageWhat(int argWhat)
	{
		// Receivers can tell messages apart only by what, since both args are always sent as 0.
		Message message = handler.obtainMessage();
		message.what = argWhat;
		message.arg1 = 0;
		message.arg2 = 0;

		handler.sendMessage(message);
	}

	////////////////////////////////////////////////////////////////////////

	// update preference summary text
	private void updateSummaryRecursive(SharedPreferences argPrefs, Preference argPref)
	{
		// Descends into categories depth-first; only non-category preferences reach
		// updateSummaryFor, identified by their key.
		if (argPref instanceof PreferenceCategory)
		{
			PreferenceCategory pc = (PreferenceCategory)argPref;

			for (int i = 0; i < pc.getPreferenceCount(); i++)
			{
				updateSummaryRecursive(prefs, pc.getPreference(i));
			}
		}
		else
			updateSummaryFor(prefs, argPref.getKey());
	}

	// show the entry or text of a preference as its summary
	private void updateSummaryFor(SharedPreferences argPrefs, String entryKey)
	{
		// Looks the preference up again by key: a list preference shows its selected entry's label
		// (null when the stored value matches no entry), a text preference its text, and any other
		// type keeps its summary.
		Preference pref = findPreference(entryKey);

		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference)pref;
			pref.setSummary(listPref.getEntry());
		}

		if (pref instanceof EditTextPreference)
		{
			EditTextPreference editTextPref = (EditTextPreference)pref;
			pref.setSummary(editTextPref.getText());
		}
	}

	// mark reloading and notify the handler
	private void reloadAfterChange()
	{
		try
		{
			// The flag is set before the handler is messaged, and any exception is swallowed with
			// the flag already set.
			reloading = true;

			sendMessageWhat(100);
		}
		catch (Exception ignored)
		{}
	}

	/**
	 * One intent reused for every broadcast; created in onCreate and cleared in onPause, and while
	 * it is null broadcastMode sends nothing.
	 */
	Intent broadcastIntent;

	// broadcast mode
	private void broadcastMode(int argMode)
	{
		try
		{
			if (broadcastIntent != null)
			{
				// Extras overwrite those of the previous call: i_source is always 2 and i_mode
				// carries the caller's number, for example 5 for any shake key.
				broadcastIntent.putExtra("i_source", 2);
				broadcastIntent.putExtra("i_mode", argMode);

				getActivity().sendBroadcast(broadcastIntent);
			}
		}
		catch (Exception ignored)
		{}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// One try covers the whole setup: if any step throws, such as a cast or a lookup that
		// leaves a field null, every later step is skipped, including listener registration.
		try
		{
			// Applied first, before any preference is inflated or resource string is read.
			LocaleHelper.applyLocale(getActivity(), "MyPreferences onCreate");

			launchIntent = getActivity().getIntent();

			addPreferencesFromResource(R.xml.preferences);

			store = new AppPreferences(getActivity());

			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

			Context context = getActivity().getApplicationContext();

			String packageNameVariant = AppUtils.getPackageNameVariant(context, false);

			// The action is the package name variant with a fixed suffix appended, so it differs
			// between package variants.
			String broadcastAction = packageNameVariant + ".f_a_na_s";

			try
			{
				broadcastIntent = new Intent(broadcastAction);
			}
			catch (Exception ignored)
			{}

			// Each lookup uses the same key constant used for storage; the change listeners
			// attached to list preferences are consulted before a new value is saved.
			languagePref = (ListPreference)findPreference(AppPreferences.languageList);
			languagePref.setOnPreferenceChangeListener(new LanguageChangeListener(this));

			autoOffDelayPref = (ListPreference)findPreference(AppPreferences.flashlightAutoOffDelay);
			autoOffDelayPref.setOnPreferenceChangeListener(new AutoOffDelayChangeListener(this));

			autoStartPref = (CheckBoxPreference)findPreference(AppPreferences.autoStart);

			autoStartPref = (CheckBoxPreference)findPreference(AppPreferences.autoStart);

			powerButtonFunctionPref = (CheckBoxPreference)findPreference(AppPreferences.powerButtonFunctionActive);

			powerButtonWindowPref = (ListPreference)findPreference(AppPreferences.powerButtonWindow);
			powerButtonWindowPref.setOnPreferenceChangeListener(new PowerButtonWindowChangeListener(this));

			powerButtonPressCountPref = (ListPreference)findPreference(AppPreferences.powerButtonPressCount);
			powerButtonPressCountPref.setOnPreferenceChangeListener(new PowerButtonPressCountChangeListener(this));

			shakeFunctionPref = (CheckBoxPreference)findPreference(AppPreferences.shakeFunctionActive);

			shakeMinMovementsPref = (ListPreference)findPreference(AppPreferences.shakeMinMovements);
			shakeMinMovementsPref.setOnPreferenceChangeListener(new ShakeMinMovementsChangeListener(this));

			shakeMaxRecordTimePref = (ListPreference)findPreference(AppPreferences.shakeMaxRecordTime);
			shakeMaxRecordTimePref.setOnPreferenceChangeListener(new ShakeMaxRecordTimeChangeListener(this));

			shakeThresholdPref = (ListPreference)findPreference(AppPreferences.shakeThreshold);
			// The threshold list takes every chosen value unchanged.
			shakeThresholdPref.setOnPreferenceChangeListener(new AlwaysAcceptChangeListener(this));

			PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference("prefcat_pc_n");

			notificationPref = (CheckBoxPreference)findPreference(AppPreferences.notificationActive);

			// On Android 8.0 (API 26) and later the notification checkbox is removed from its
			// category; findPreference then no longer finds it, so onSharedPreferenceChanged
			// ignores its key there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				preferenceCategory.removePreference(notificationPref);

			vibrationPref = (CheckBoxPreference)findPreference(AppPreferences.vibrationActive);

			// Each optional entry is wired only when present and gets an intent only when AppUtils
			// returns one; a preference with an intent launches it when clicked.
			descriptionPref = getPreferenceManager().findPreference("pref_o_ps_description");

			if (descriptionPref != null)
				descriptionPref.setOnPreferenceClickListener(new DescriptionClickListener(this));

			websitePref = getPreferenceManager().findPreference("pref_o_ps_www");

			if (websitePref != null)
			{
				Intent intent = AppUtils.buildViewIntent(getActivity(), getResources().getString(R.string.tf_www_company_full));

				if (intent != null)
					websitePref.setIntent(intent);
			}

			emailPref = getPreferenceManager().findPreference("pref_o_ps_email");

			if (emailPref != null)
			{
				Intent intent = AppUtils.buildMailIntent(getActivity().getApplicationContext(), getResources().getString(R.string.tf_email), AppUtils.getPackageNameVariant(getActivity().getApplicationContext(), false), "");

				if (intent != null)
					emailPref.setIntent(intent);
			}

			ratePref = getPreferenceManager().findPreference("pref_o_ps_rate");

			if (ratePref != null)
			{
				// The first link is tried first; when that yields null a second web link is built
				// the same way, and if both are null the preference keeps no intent.
				Intent intent = AppUtils.buildViewIntent(getActivity().getApplicationContext(), getResources().getString(R.string.tf_www_market) + AppUtils.getPackageNameVariant(getActivity().getApplicationContext(), false));

				if (intent == null)
					intent = AppUtils.buildViewIntent(getActivity().getApplicationContext(), getResources().getString(R.string.tf_www_play_google_com) + AppUtils.getPackageNameVariant(getActivity().getApplicationContext(), false));

				if (intent != null)
					ratePref.setIntent(intent);
			}

			morePref = getPreferenceManager().findPreference("pref_o_ps_more");

			if (morePref != null)
			{
				Intent intent = AppUtils.buildViewIntent(getActivity().getApplicationContext(), getResources().getString(R.string.tf_www_cygnus_software));

				if (intent != null)
					morePref.setIntent(intent);
			}

			privacyPref = getPreferenceManager().findPreference("pref_o_ps_privacy_policy");

			if (privacyPref != null)
			{
				Intent intent = AppUtils.buildViewIntent(getActivity(), getResources().getString(R.string.tf_www_privacy_policy));

				if (intent != null)
					privacyPref.setIntent(intent);
			}

			// Widgets get stored values before summaries are built, so the summaries show those
			// values.
			refreshPreferenceValues();

// post-initialize changes
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
			{
				// Top-level children of the screen; categories among them are walked recursively.
				updateSummaryRecursive(prefs, getPreferenceScreen().getPreference(i));
			}

			// Registered last, so the values written by the setValue and setChecked calls above do
			// not reach onSharedPreferenceChanged and trigger broadcasts or a reload.
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		catch (Exception ignored)
		{}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		try
		{
			// Clearing the intent turns broadcastMode into a no-op; only onCreate creates it, so
			// changes saved after this point send no broadcast unless the fragment is created
			// again.
			if (broadcastIntent != null)
				broadcastIntent = null;
		}
		catch (Exception ignored)
		{}
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the registration at the end of onCreate; if setup threw before that point,
		// the listener was never registered.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences argPrefs, String argKey)
	{
		try
		{
			// Keys without a preference on this screen are ignored, including the notification key
			// on Android 8.0 and later.
			Preference pref = findPreference(argKey);

			if (pref == null)
				return;

			// The language key triggers a reload only while busy is false; since busy stays set, a
			// later language change takes the else branch and only refreshes its summary.
			if (argKey.equals(AppPreferences.languageList) && !busy)
			{
				busy = true;

				reloadAfterChange();
			}
			else
			{
				updateSummaryFor(argPrefs, argKey);
				updateSummaryFor(argPrefs, argKey);

				// Mode numbers per key: 1 for power button function or notification, 2 for window,
				// 3 for auto-off delay, 4 for vibration, 5 for the shake switch or any shake
				// setting; press count and auto start send none.
				if (argKey.equals(AppPreferences.powerButtonFunctionActive))
					broadcastMode(1);

				if (argKey.equals(AppPreferences.powerButtonWindow))
					broadcastMode(2);

				if (argKey.equals(AppPreferences.flashlightAutoOffDelay))
					broadcastMode(3);

				if (argKey.equals(AppPreferences.notificationActive))
					broadcastMode(1);

				if (argKey.equals(AppPreferences.vibrationActive))
					broadcastMode(4);

				if (argKey.equals(AppPreferences.shakeFunctionActive))
					broadcastMode(5);

				if (argKey.equals(AppPreferences.shakeMinMovements)
						|| argKey.equals(AppPreferences.shakeMaxRecordTime)
						|| argKey.equals(AppPreferences.shakeThreshold))
					broadcastMode(5);
			}
		}
		catch (Exception ignored)
		{}
	}
}
