/*
 * Gathers static helpers for the app's intents, package data, dialogs and reminders. The view and
 * mail intent builders return an intent only when some activity can handle it, and the open and
 * send helpers start those intents while swallowing any error. showConsentDialog and
 * showRateDialog hand their buttons to the package's listener classes. Those listeners store
 * timestamps that showConsentDialog reads back from the private localPreferences file and
 * checkRateReminder reads through AppPreferences. checkRateReminder and checkPromoReminder compare
 * stored timestamps with TimeUtils.currentTimeMillis to decide whether to act, and do nothing
 * without a network.
 */
package eu.valriza.tools.torch.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.util.List;

import eu.valriza.tools.torch.MainActivity;
import eu.valriza.tools.torch.R;
import eu.valriza.tools.torch.keys.AppPreferences;

public class AppUtils
{
	public static int getIconResource()
	{
		return (R.drawable.torch_demo);
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static Intent buildViewIntent(Context ctx, String url)
	{
		// Returns the intent only when queryIntentActivities finds a default-category handler. If
		// that query throws, the intent is returned unchecked; if the Uri or intent cannot be
		// built, null is returned. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
		Intent retValue = null;
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
			try
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PackageManager packageManager = ctx.getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (!list.isEmpty()) retValue = intent;
			}
			catch (Exception eee)
			{
				retValue = intent;
			}
		}
		catch (Exception e4)
		{
			retValue = null;
		}
		return (retValue);
	}

	public static Intent buildMailIntent(Context ctx, String emailAddress, String subject, String body)
	{
		// Applies the same resolve check as buildViewIntent to an ACTION_SENDTO mailto intent.
		// Null means no mail app was found or building failed.
		Intent retValue = null;
		try
		{
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			try
			{
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);
				emailIntent.setData(Uri.parse("mailto:" + emailAddress));
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PackageManager packageManager = ctx.getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (!list.isEmpty()) retValue = emailIntent;
			}
			catch (Exception eee)
			{
				retValue = emailIntent;
			}
		}
		catch (Exception e4)
		{
			retValue = null;
		}
		return (retValue);
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static String intToString(int valueN)
	{
		return String.valueOf(valueN);
	}

	public static String longToString(long valueL)
	{
		return String.valueOf(valueL);
	}

	// kind: 1 = package name, 2 = version name, 3 = version code
	public static String getPackageInfoValue(Context context, int kind)
	{
		// A failed lookup, or a kind other than 1, 2 or 3, returns an empty string. A failure
		// while reading the chosen field returns "?". For kind 3 and a versionCode of 42 the
		// result is "42".
		String retValue = "";
		PackageInfo pInfo = null;
		try
		{
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			retValue = "";
		}
		catch (Exception e)
		{
			retValue = "";
		}
		if (pInfo != null)
		{
			if (kind == 1)
			{
				try
				{
					retValue = pInfo.applicationInfo.packageName.toString();
				}
				catch (Exception e)
				{
					retValue = "?";
				}
			}
			if (kind == 2)
			{
				try
				{
					retValue = pInfo.versionName;
				}
				catch (Exception e)
				{
					retValue = "?";
				}
			}
			if (kind == 3)
			{
				try
				{
					retValue = intToString(pInfo.versionCode);
				}
				catch (Exception e)
				{
					retValue = "?";
				}
			}
		}
		return retValue;
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static String getPackageNameVariant(Context context, boolean variant)
	{
		// With variant true the suffix is appended with no separator: "a.b" becomes "a.bpro".
		String retValue = "";
		try
		{
			if (variant == false)
			{
				retValue = context.getPackageName();
			}
			else
			{
				retValue = context.getPackageName() + "pro";
			}
		}
		catch (Exception e)
		{
			retValue = "";
		}
		return retValue;
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static String disabledSuffix(Boolean flag)
	{
		// false gives "{e}" and true gives an empty string. A null flag throws when unboxed.
		String retValue = "";
		if (flag == false) retValue = retValue + "{e}";
		return (retValue);
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	// options: 1 = ask for consent if not yet given, 2 = clear the stored consent
	public static void showConsentDialog(int options, Context context, Activity activity)
	{
		// Consent state is the dtAcceptance long in the private localPreferences file. The value
		// 0, which is also the default when the key is unset, means not yet accepted.
		final SharedPreferences preferences = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);

		long acceptanceTime = preferences.getLong("dtAcceptance", 0L);
		if (options == 1)
		{
			// The dialog appears only while no acceptance is stored. Reject finishes the activity
			// and the neutral button opens the privacy page, and neither stores anything, so the
			// dialog returns on the next call with option 1.
			if (acceptanceTime == 0L)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String consentMessage = context.getResources().getString(R.string.s_rodo_body_1) + " " + context.getResources().getString(R.string.s_rodo_body_2);
				builder.setTitle(context.getResources().getString(R.string.s_rodo_title)).setMessage(consentMessage).setPositiveButton(context.getResources().getString(R.string.s_rodo_acceptance), new AcceptConsentListener(preferences))
						.setNegativeButton(context.getResources().getString(R.string.s_rodo_rejection), new ExitListener(activity)).setNeutralButton(context.getResources().getString(R.string.s_rodo_more), new PrivacyPolicyListener(context)).show();
			}
		}
		if (options == 2)
		{
			// Resetting to 0 makes the next call with option 1 ask again.
			preferences.edit().putLong("dtAcceptance", 0L).commit();
		}
	} // showConsentDialog

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void checkMode(int mode, String dummy)
	{
		// Passes only when mode has no bit other than 8 set. For example, 8 & 8 = 8 passes, 0
		// passes and reaches default, and 1, 2 or 16 give 0 and fail.
		if ( (mode&8) == mode )
		{
			String modeS = "";
			switch(mode)
			{
				case 1: modeS = "main"; break;
				case 2: modeS = "inherited"; break;
				case 8: modeS = "service"; break;
				case 16: modeS = "preferences"; break;
				default: modeS = "Unknown"; break;
			}
			modeS.equals("");
		}
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void showInfoMessage(Context context, int duration, String message)
	{
		// Only a duration of 0 shows the given text; any other value shows a toast with empty
		// text. Both use the long toast length.
		if (duration == 0)
		{
			showToast(context, message);
		}
		else
		{
			showToast(context, "");
		}
	} // showInfoMessage

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void showRateDialog(Context context, String title, String message)
	{
		// The dialog cannot be cancelled by back or an outside touch, so one of its three buttons
		// must close it. Rate and don't-ask both store lastRealtimeClickCopy, which stops
		// checkRateReminder for good. Cancel stores nothing, so the reminder can return once
		// another day has passed.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.button_ok), new RateNowListener(context)).setNeutralButton(context.getResources().getString(R.string.button_cancel), new CancelListener())
				.setNegativeButton(context.getResources().getString(R.string.button_dont), new DontAskAgainListener(context));
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static boolean isNetworkAvailable(Context cx)
	{
		// True when an active network exists and is either connected or available. A missing
		// connectivity service, no active network or any exception gives false.
		boolean retValueB = false;
		try
		{
			ConnectivityManager connMngr = (ConnectivityManager)cx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMngr != null)
			{
				NetworkInfo activeNetwork = connMngr.getActiveNetworkInfo();
				if ( activeNetwork != null)
				{
					if (activeNetwork.isConnected() || activeNetwork.isAvailable())
					{
						retValueB = true;
					}
				}
			}
		}
		catch (Exception ee)
		{
			retValueB = false;
		}
		return retValueB;
	}

	public static boolean isBlockedDevice(String device)
	{
		boolean retValue = false;
		// True when the argument equals one of five fixed strings, checked in turn until one
		// matches. A null argument throws NullPointerException.
		retValue = device.equals("555aee6036dd4e71");
		if (retValue == false)
		{
			retValue = device.equals("3f2f2e1e50022108");
		}
		if (retValue == false)
		{
			retValue = device.equals("842e319e27ab752d");
		}
		if (retValue == false)
		{
			retValue = device.equals("6fa9af2af8be1a58");
		}
		if (retValue == false)
		{
			retValue = device.equals("8b0e00489e9e3c35");
		}
		return retValue;
	} // isBlockedDevice

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static int parseInteger(String value)
	{
		// Throws NumberFormatException for non-numeric or out-of-range input, and nothing here
		// catches it.
		return Integer.parseInt(value);
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static String getAndroidId(Context context)
	{
		String retValue = "";
		try
		{
			// If the lookup throws, the empty string set above is returned.
			retValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception eee)
		{
		}
		return retValue;
	} // getAndroidId

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void openMarketPage(Context context, String packageName_)
	{
		try
		{
			// open the store page, falling back to the web address
			Intent intent = buildViewIntent(context, context.getResources().getString(R.string.tf_www_market) + packageName_);
			// A null first intent means nothing resolved the tf_www_market address, so the
			// fallback resource plus the package name is tried. If neither resolves, nothing
			// starts and no error is shown.
			if (intent == null)
			{
				intent = buildViewIntent(context, context.getResources().getString(R.string.tf_www_play_google_com) + packageName_);
			}
			if (intent != null)
			{
				context.startActivity(intent);
			}
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
		}
		catch (Exception eee)
		{

		}
	} // openMarketPage

	//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void sendMail(Context context, String mailAddr, String topic, String body)
	{
		try
		{
			// A null intent means no mail app was found, so nothing happens. Launch errors are
			// swallowed as well.
			Intent intent = buildMailIntent(context, mailAddr, topic, body);
			if (intent != null)
			{
				context.startActivity(intent);
			}
		}
		catch (android.content.ActivityNotFoundException anfe)
		{

		}
		catch (Exception eee)
		{

		}
	} // sendMail

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static long parseLong(String value)
	{
		return Long.parseLong(value);
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static String getAppName(Context cx)
	{
		return (cx.getResources().getString(R.string.d_app_name_demo));
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void openWebPage(Context context, String address)
	{
		try
		{
			// Opens the address only if some app resolves it. Otherwise, or if starting fails, the
			// call does nothing.
			Intent intent = buildViewIntent(context, address);
			if (intent != null)
			{
				context.startActivity(intent);
			}
		}
		catch (android.content.ActivityNotFoundException anfe)
		{

		}
		catch (Exception eee)
		{

		}
	}

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void openCompanyWebsite(Context context)
	{
		try
		{
			// Follows the same resolve-then-start pattern as openWebPage, with the address taken
			// from a string resource.
			Intent intent = buildViewIntent(context, context.getResources().getString(R.string.tf_www_cygnus_software));
			if (intent != null)
			{
				context.startActivity(intent);
			}
		}
		catch (android.content.ActivityNotFoundException anfe)
		{

		}
		catch (Exception eee)
		{

		}
	} // openCompanyWebsite

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	
	private static void showToast(Context cx, String message)
	{
		Toast.makeText(cx, message, Toast.LENGTH_LONG).show();
	}
	
	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	
	// Returns true if the rate dialog was shown
	public static boolean checkRateReminder(Context context)
	{
		// All times here are epoch milliseconds. Once any rate-dialog click is recorded, the
		// dialog never shows again.
		boolean retValue = false;
		try
		{
			AppPreferences apprefs = new AppPreferences(context);
			// Without a network nothing is shown and no time is stored.
			if (isNetworkAvailable(context) != true) return false;
			long rateMillis = apprefs.getLong(AppPreferences.lastRateFlag);
			long limitMillis = apprefs.getLong(AppPreferences.lastLimitSync);
			long clickMillis = apprefs.getLong(AppPreferences.lastRealtimeClickCopy);
			long nowMillis = TimeUtils.currentTimeMillis();
			boolean rateFlag = true;
			if (clickMillis != 0L) rateFlag = false;
			if (rateFlag != false)
			{
				long refMillis = rateMillis;
				// lastLimitSync, once written below, replaces lastRateFlag as the reference time.
				if (limitMillis > 0) refMillis = limitMillis;
				long diffMillis = nowMillis - refMillis;
				// Example: with lastLimitSync at time T, the difference at T plus 23 hours is
				// under DAY_IN_MILLIS, so nothing shows; at T plus 25 hours the dialog shows. With
				// both stored times at 0 the difference is the whole epoch time, so the first
				// check shows at once.
				if (diffMillis > DateUtils.DAY_IN_MILLIS)
				{
					// Stored before showing, so the next reminder waits another full day whichever
					// button is pressed.
					apprefs.setLong(AppPreferences.lastLimitSync, nowMillis);
					String applicationName = AppUtils.getAppName(context);
					String message = String.format(context.getResources().getString(R.string.d_rate_desc), applicationName);
					AppUtils.showRateDialog(context, context.getResources().getString(R.string.d_rate_please), message);
					retValue = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including one raised while showing the dialog, reports false.
			retValue = false;
		}
		return retValue;
	} // checkRateReminder

	//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

	public static void checkPromoReminder(Context context)
	{
		try
		{
			AppPreferences apprefs = new AppPreferences(context);
			// Without a network nothing is launched and no time is stored.
			if (isNetworkAvailable(context) != true) return;
			boolean promoFlag = false;
			long nowMillis = TimeUtils.currentTimeMillis();
			long copyMillis = apprefs.getLong(AppPreferences.lastAlarmSyncCopy);
			long clickMillis = apprefs.getLong(AppPreferences.lastRealtimeClick);
			long alarmMillis = apprefs.getLong(AppPreferences.lastAlarmSync);
			{
				long refMillis = copyMillis;
				// The last recorded launch time takes precedence. Before any launch, the reference
				// is lastAlarmSyncCopy.
				if (clickMillis > 0) refMillis = clickMillis;
				long windowMillis = DateUtils.DAY_IN_MILLIS * 2; // 2 days
				// A nonzero lastAlarmSync widens the window from 2 to 30 days.
				if (alarmMillis != 0) windowMillis = 2592000000L; // 30 days
				// Example: with lastRealtimeClick at T and lastAlarmSync 0, nothing happens until
				// just over T plus 2 days. With lastAlarmSync nonzero, nothing happens until just
				// over 30 days.
				promoFlag = ((nowMillis - refMillis) > windowMillis);
			}
			if (promoFlag != false)
			{
				// Written before the activity is started, so even if the start fails the window
				// restarts from now.
				apprefs.setLong(AppPreferences.lastRealtimeClick, nowMillis);
				Intent i = new Intent(context, MainActivity.class);
				context.startActivity(i);
			}
		}
		catch (Exception e)
		{

		}
	} // checkPromoReminder

} // class AppUtils
