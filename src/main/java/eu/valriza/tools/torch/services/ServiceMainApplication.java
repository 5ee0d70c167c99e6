/*
 * A background Android service keeps the torch state in static fields and reports it through a
 * broadcast, an ongoing notification and home-screen widgets. onCreate runs initialize(1), which
 * loads preferences, registers the receivers and screen-event filter, creates the TorchController
 * and notification builder, and starts shake listening. Each onStartCommand re-applies
 * preferences, reads the start extras and refreshes the broadcast, notification and widgets.
 * setTorchState switches the light on through a TorchTask on its own thread and switches it off
 * synchronously. onDestroy undoes the setup through cleanUp(1).
 */
package eu.valriza.tools.torch.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import eu.valriza.tools.torch.MainActivity;
import eu.valriza.tools.torch.R;
import eu.valriza.tools.torch.keys.AppPreferences;
import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.ReportLogger;
import eu.valriza.tools.torch.tools.TimeUtils;

/**
 * Static fields are shared by every instance in the process, so a recreated service starts from
 * whatever torchLightOn and mode an earlier instance left.
 */
public class ServiceMainApplication extends Service {

	// mode: 1: Application events
	//       2: Power_Button events
	//       3: Widget service
	//       4: Shake event
	//       5: Alarm event
	static int mode = -1;
	/**
	 * One id is used for startForeground, notify and cancel, so cleanUp and a disabled
	 * notification setting remove the same notification that was posted.
	 */
	private int notificationId = 1;

	/**
	 * Taken from the "s_identifier" extra and may become null when the extra is missing;
	 * getIdentifier returns "" in that case.
	 */
	private static String identifier = "";
	/**
	 * True from onCreate until onDestroy; isRunning exposes it.
	 */
	private static boolean running = false;
	/**
	 * Built in initialize as the package-name variant plus ".ONE"; it stays empty until then, so
	 * the builder must not be created earlier.
	 */
	private String channelId = "";
	private String channelName = "";

	private ShakeDetector                  shakeDetector;
	private ShakeDetector.ShakeListener    shakeListener;
	private SensorManager                  sensorManager;
	private Sensor                         accelSensor;
	
	/**
	 * Set by resumeIfEnabled when the light is on and required by startListenThread; onCreate and
	 * onDestroy reset it.
	 */
	boolean startPending = false;

	/**
	 * True only after a TorchTask reaches its success path; setTorchState(false, ...) resets it.
	 */
	static boolean torchLightOn = false;
	/**
	 * initialize sets this to true when the controller reports the torch off at creation, and to
	 * false when it reports it on.
	 */
	static boolean torchUsedElsewhere = false;
	private static boolean torchSelfHeld = false;
	static boolean torchActive = false;
	/**
	 * Milliseconds at the last successful switch-on, reset to 0 when the light is turned off.
	 */
	static long lastEventTime = 0;

	private boolean vibrateEnabled = true;
	private boolean notifyEnabled = true;

	private int notificationIcon = 0;
	private int notificationDrawable = 0;

	/**
	 * Counts start commands; only its value before each increment is logged.
	 */
	long startCount = 0;
	int stateCode = 1;

	/**
	 * Refreshed on each start command from PowerManager.
	 */
	boolean screenInteractive = true;

	private IBinder binder = new LocalBinder();

	/**
	 * These defaults only last until applyPreferences runs in initialize or onStartCommand.
	 */
	boolean   powerButtonEnabled = true;
	int       autoOffDelay = 120;
	boolean   shakeEnabled = true;

	/**
	 * Passed to the ShakeDetector constructor, so new values take effect only when
	 * registerShakeSensor runs again; onStartCommand updates them without re-registering.
	 */
	private   int      shakeMinMovements = 2;
	private   int      shakeWindow = 500;
	private   int      shakeThresholdLevel = 4;

	private   TorchController        torchController = null;
	long lastTimestamp = 0;

	/**
	 * isThreadAlive checks both thread fields, so each start path begins a new thread only if the
	 * previous one has terminated.
	 */
	private   Thread listenThread = null;
	private   Thread torchThread = null;

	private AppWidgetManager widgetManager = null;
	int[] widgetIds = null;
	int[] removedWidgetIds = null;

	// receivers for the app's own broadcast actions
	private BroadcastReceiver activityReceiver = new ActivityReceiver(this);
	/**
	 * Created with the service instance, registered in initialize(1) and unregistered in
	 * cleanUp(1).
	 */
	private BroadcastReceiver systemReceiver   = new SystemReceiver(this);
	private BroadcastReceiver widgetReceiver   = new WidgetReceiver(this);

	ReceiverSystemEvent screenEventReceiver = null;

	/**
	 * Created in initialize(1) and reused for every broadcast, with its extras overwritten each
	 * time. While it is null, before setup or after cleanUp(1), no state broadcast is sent.
	 */
	Intent stateIntent = null;

	// notification bar variables
	NotificationManager notificationManager = null;
	NotificationCompat.Builder notificationBuilder = null;
	RemoteViews notificationViews = null;
	PendingIntent contentIntent = null;

	@Override
	public IBinder onBind(Intent intent) {
		// LocalBinder has no members. After cleanUp(1) this field is null, so any later bind
		// receives null.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try
		{
			running = true;
			startPending = false;

			// Mode 1 performs the full setup: receivers, torch controller, notification and shake
			// sensor.
			initialize(1);
			AppUtils.checkMode(8, "onCreate");
		}
		catch (Exception e) { }
	}

	/**
	 * Called before this service is destroyed
	 */
	@Override
	public void onDestroy() {
		try
		{
			running = false;
			startPending = false;

			// The exception handler only wraps the service work, so super.onDestroy still runs if
			// cleanup throws.
			cleanUp(1);
			AppUtils.checkMode(8, "onDestroy");
		}
		catch (Exception e) { }
		super.onDestroy();
	}

	@Override
	public void onRebind (Intent intent) {}

	@Override
	public void onStart(Intent intent, int startId) {
		try
		{
			AppUtils.checkMode(8, "onStart");
		}
		catch (Exception e) { }
	}

	/**
	 * Called for every start request of the service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try
		{
			AppUtils.checkMode(8, "onStartCommand=" + startCount);

			// Preferences are read fresh on every start request, so changed settings apply at the
			// next start command.
			AppPreferences prefs = new AppPreferences(this.getApplicationContext());
			applyPreferences(prefs);

			// The intent is null when the system restarts a sticky service. Its own try block lets
			// the rest of the start run even if reading the extras fails.
			if (intent != null) {
				try {
					readIntentExtras(intent);
				} catch (Exception e) { 
				}
			}
			startCount++;

			// Reloads the ids from preferences. In a mode-3 start this reads back what
			// readIntentExtras just saved; if that extra was missing, the stored list is restored.
			loadWidgetIds(prefs);
			sendStateBroadcast(torchLightOn, torchUsedElsewhere, "");
			PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
			boolean isScreenOn = false;
			// isInteractive exists from API 20 onward; older devices use isScreenOn.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				isScreenOn = powerManager.isInteractive();
			} else {
				isScreenOn = powerManager.isScreenOn();
			}
			if (screenInteractive != isScreenOn) {
				screenInteractive = isScreenOn;
			}
			// Restarts the listen thread if the light was left on, for example after a sticky
			// restart in the same process.
			resumeIfEnabled();
			updateNotification();
			updateWidgets();

			super.onStartCommand(intent, flags, startId);

		} catch (Exception e) {
		}

		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return Service.START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {}

	void applyPreferences(AppPreferences prefs) {

		AppPreferences.SettingsSnapshot settings = prefs.loadSettings();

		notifyEnabled = settings.notificationEnabled;
		vibrateEnabled = settings.vibrationEnabled;
		powerButtonEnabled = settings.powerButtonEnabled;
		autoOffDelay = settings.autoOffDelay;

		// Shake detector configuration
		shakeEnabled     = settings.shakeEnabled;
		shakeMinMovements = settings.shakeMinMovements;
		// The detector's time window comes from the shakeMaxTime setting.
		shakeWindow      = settings.shakeMaxTime;
		shakeThresholdLevel = settings.shakeThresholdLevel;
	}

	final void sendStateBroadcast(boolean started, boolean isTorchUsedElsewhere, String message) {
		try
		{
			if(stateIntent != null)
			{
				stateIntent.putExtra("s_error",                   message);
				stateIntent.putExtra("b_is_torch_started",        started);
				// The "used elsewhere" flag travels under the key "b_is_light_type_is_screen".
				stateIntent.putExtra("b_is_light_type_is_screen", isTorchUsedElsewhere);
				sendBroadcast(stateIntent);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Returns true for the ringing and off-hook states. It returns false when the lookup throws.
	 */
	boolean isPhoneInCall(Context context) {
		boolean inCall = false;
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			inCall = (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
		}
		catch (Exception e) { }

		return inCall;
	}

	// return true when the thread exists and has not terminated
	private boolean isThreadAlive(Thread thread) {
		boolean isAlive = false;
		try
		{
			if (thread != null) {
				isAlive = (thread.getState() != Thread.State.TERMINATED);
			}
		}
		catch (Exception e) { }
		
		return isAlive;
	}

	// releases the notification; mode 1 also releases receivers, torch and shake sensor
	void cleanUp(int mode) {

		try
		{
			if (notificationManager != null) {
				notificationManager.cancel(notificationId);
				notificationManager = null;
			}
			if (notificationBuilder != null) {
				notificationBuilder = null;
			}
			if (notificationViews != null) {
				notificationViews = null;
			}

			// Unregistering a receiver that was never registered throws, and the outer catch then
			// skips every remaining step of this block.
			if (mode == 1) {
				if (binder != null) {
					binder = null;
				}
				if (stateIntent != null) {
					stateIntent = null;
				}
				if (activityReceiver != null) {
					unregisterReceiver(activityReceiver);
				}
				if (systemReceiver != null) {
					unregisterReceiver(systemReceiver);
				}
				if (widgetReceiver != null) {
					unregisterReceiver(widgetReceiver);
				}

				if (screenEventReceiver != null) {
					unregisterReceiver(screenEventReceiver);
					screenEventReceiver = null;
				}

				// This runs after the notification fields and stateIntent are cleared, so the
				// updateNotification and broadcast inside it post nothing; only the hardware
				// switch-off and flag reset take effect.
				setTorchState(false, torchUsedElsewhere, false, false, "destroy s");
				if (torchController != null) {
					torchController = null;
				}

				// Runs last, so it is skipped whenever an earlier step in this block throws.
				unregisterShakeSensor(9);
			}
		} catch (Exception e) {
		}
	}

	void initialize(int mode) {

		try
		{
			AppPreferences prefs = new AppPreferences(this.getApplicationContext());
			prefs.resetDefaults(false);
			applyPreferences(prefs);

			ReportLogger reportLogger = new ReportLogger(getApplicationContext(), ReportLogger.ReportSource.RSS_SERVICE_MAIN_APPLICATION);
			// The report type depends on the static mode, which is still -1 at the first creation
			// in a process and then maps to RST_UNKNOWN.
			reportLogger.log(getStateType(torchLightOn), "onCreateService", true);

			channelId = AppUtils.getPackageNameVariant(getApplicationContext(), false) + ".ONE";
			channelName = "ChannelOne";

			// torchLightOn is static and may already be true from an earlier instance, so
			// listening can resume before the receivers exist.
			resumeIfEnabled();

			if (mode == 1) {
				// All four action names derive from the package-name variant, so the service and
				// its receivers must build them the same way.
				String actionServiceToActivity = AppUtils.getPackageNameVariant(getApplicationContext(), false) + ".f_s_na_a";
				String actionActivityToService = AppUtils.getPackageNameVariant(getApplicationContext(), false) + ".f_a_na_s";
				String actionSystemToService = AppUtils.getPackageNameVariant(getApplicationContext(), false) + ".f_r1_na_s";
				String actionWidgetToService = AppUtils.getPackageNameVariant(getApplicationContext(), false) + ".f_r3_na_s";

				stateIntent = new Intent(actionServiceToActivity);
				registerReceiver(activityReceiver, new IntentFilter(actionActivityToService));
				registerReceiver(systemReceiver, new IntentFilter(actionSystemToService));
				registerReceiver(widgetReceiver, new IntentFilter(actionWidgetToService));
				IntentFilter screenStateFilter = new IntentFilter();
				screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
				screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
				screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
				screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
				screenEventReceiver = new ReceiverSystemEvent();
				registerReceiver(screenEventReceiver, screenStateFilter);

				// The controller is probed right after init, and its answer decides which of the
				// self-held and used-elsewhere flags is set.
				torchController = new TorchController(this);
				torchController.init();

				if (torchController.isTorchOn()) {
					torchSelfHeld = true;
					torchUsedElsewhere = false;
				} else {
					torchUsedElsewhere = true;
				}
				sendStateBroadcast(false, torchUsedElsewhere, "");
			}

			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			// Cancels any existing PendingIntent with the same request code before a fresh one is
			// created. If createContentIntent returned null, this call throws and the rest of
			// initialize is skipped.
			createContentIntent().cancel();
			contentIntent = createContentIntent();

			notificationIcon = AppUtils.getIconResource();

			// Notification channels exist only from API 26.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription("Channel one");
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.setShowBadge(false);
				// VISIBILITY_SECRET keeps the notification off the lock screen.
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

				notificationManager.createNotificationChannel(notificationChannel);
			}

			// content view for status bar
			notificationViews = new RemoteViews(getPackageName(), R.layout.notification_custom);

			notificationBuilder = new NotificationCompat.Builder(this, channelId);
			notificationBuilder.setContentTitle(getResources().getString(R.string.d_information));
			notificationBuilder.setContentText(getResources().getString(R.string.d_information));
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setContent(notificationViews);
			// Later rebuilds under the same id update the notification without alerting again.
			notificationBuilder.setOnlyAlertOnce(true);

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notificationViews.setInt(R.id.cn_rl_main, "setBackgroundColor", Color.BLACK);
			}

			notificationViews.setImageViewResource(R.id.cn_iv_image_left, notificationIcon);
			notificationViews.setTextViewText(R.id.cn_tv_title, "");
			notificationViews.setTextViewText(R.id.cn_tv_text, "");

			// Runs after the notification setup, so an exception earlier in initialize leaves
			// shake detection off.
			registerShakeSensor(1);

			widgetManager = AppWidgetManager.getInstance(getApplicationContext());

		} catch (Exception e) {
		}
	}

	/**
	 * Writes each id followed by a comma. For example, {5, 12} is stored as "5,12,", and a null
	 * array is stored as "".
	 */
	void saveWidgetIds(AppPreferences prefs) {

		try
		{
			String activeWidgetIds = "";
			if(widgetIds != null) {
				for (int i = 0; i < widgetIds.length; i++) {
					activeWidgetIds += AppUtils.intToString(widgetIds[i]) + ",";
				}
			}
			prefs.setString(AppPreferences.activeWidgets, activeWidgetIds);

		} catch (Exception e) {

		}
	}

	/**
	 * String.split drops trailing empty parts, so "5,12," yields {"5","12"} and then {5, 12}. An
	 * empty stored value sets widgetIds to null, which makes updateWidgets return at once.
	 */
	void loadWidgetIds(AppPreferences prefs) {

		try
		{
			String activeWidgetIds = prefs.getString(AppPreferences.activeWidgets, "");
			if (!activeWidgetIds.equals("")) {
				String ids[] = activeWidgetIds.split(",");
				widgetIds = new int[ids.length];
				for (int i = 0; i < ids.length; i++) {
					widgetIds[i] = AppUtils.parseInteger(ids[i]);
				}
			} else {
				widgetIds = null;
			}
		} catch (Exception e) { }
	}

	private void readIntentExtras(Intent intent) {

		// A missing extra gives mode 0, which getStateType maps to RST_UNKNOWN.
		mode = intent.getIntExtra("von_mode", 0);
		identifier = intent.getStringExtra("s_identifier");

		// widget starts carry the widget ids, which are stored
		if (mode == 3) {
			// If the extra is absent, widgetIds becomes null here and nothing is saved; the
			// following loadWidgetIds restores the stored list.
			widgetIds = intent.getIntArrayExtra("widget_id");
			if (widgetIds != null) {
				saveWidgetIds(new AppPreferences(this.getApplicationContext()));
			}
		}
	}

	/**
	 * Combines the static mode with the on/off flag. For example, mode 4 with true gives
	 * RST_SHAKE_ON, and any mode outside 1 to 5 gives RST_UNKNOWN.
	 */
	ReportLogger.ReportType getStateType(boolean isTorchStarted) {

		ReportLogger.ReportType type = ReportLogger.ReportType.RST_UNKNOWN;
		switch (mode) {
		case 1:
			if (isTorchStarted) {
				type = ReportLogger.ReportType.RST_APP_ON;
			} else {
				type = ReportLogger.ReportType.RST_APP_OFF;
			}
			break;
		case 2:
			if (isTorchStarted) {
				type = ReportLogger.ReportType.RST_POWER_BUTTON_ON;
			} else {
				type = ReportLogger.ReportType.RST_POWER_BUTTON_OFF;
			}
			break;
		case 3:
			if (isTorchStarted) {
				type = ReportLogger.ReportType.RST_WIDGET_ON;
			} else {
				type = ReportLogger.ReportType.RST_WIDGET_OFF;
			}
			break;
		case 4:
			if (isTorchStarted) {
				type = ReportLogger.ReportType.RST_SHAKE_ON;
			} else {
				type = ReportLogger.ReportType.RST_SHAKE_OFF;
			}
			break;
		case 5:
			if (isTorchStarted) {
				type = ReportLogger.ReportType.RST_ALARM_ON;
			} else {
				type = ReportLogger.ReportType.RST_ALARM_OFF;
			}
			break;
		}
		return type;
	}

	public static String getIdentifier() {
		return identifier != null ? identifier : "";
	}

	/**
	 * Always unregisters first, so repeated calls never stack listeners. With shaking disabled, or
	 * on a device without an accelerometer, detection simply stays off.
	 */
	void registerShakeSensor(int loggedEvent) {

		try
		{
			unregisterShakeSensor(loggedEvent);

			if (shakeEnabled == true) {

				// SENSOR_DELAY_UI is the sensor rate the platform defines for user-interface
				// updates.
				int sensorSensitivityDelay = SensorManager.SENSOR_DELAY_UI;
				sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

				accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				if(accelSensor != null) {

					shakeListener = new ShakeHandler(this);
					shakeDetector = new ShakeDetector(this.getApplicationContext(), shakeMinMovements, shakeWindow, shakeThresholdLevel, shakeListener);

					sensorManager.registerListener(shakeDetector, accelSensor, sensorSensitivityDelay);
				}
			}
		} catch (Exception e) {
		}
	}

	private void unregisterShakeSensor(int loggedEvent) {

		try
		{
			if (sensorManager != null) {
				sensorManager.unregisterListener(shakeDetector, accelSensor);
			}
			if (shakeListener != null) {
				shakeListener = null;
			}
			if (shakeDetector != null) {
				// The detector is marked disabled before the reference is dropped.
				shakeDetector.enabled = false;
				shakeDetector = null;
			}
			if (accelSensor != null) {
				accelSensor = null;
			}

		} catch (Exception e) {

		}
	}
	public static boolean isTorchActive() {
		return torchActive;
	}

	public static boolean isTorchSelfHeld() {
		return torchSelfHeld;
	}

	public static boolean isTorchUsedElsewhere() {
		return torchUsedElsewhere;
	}

	public static boolean isRunning() {
		return running;
	}

	public static boolean isTorchLightOn() {
		return torchLightOn;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private PendingIntent createContentIntent() {
		
		PendingIntent pendingIntent = null;
		try
		{
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);

			// Adds the Intent to the top of the stack
			stackBuilder.addNextIntent(intent);

			// Gets a PendingIntent containing the entire back stack
			pendingIntent =  stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		catch (Exception e) { }
		
		return pendingIntent;
	}

	/**
	 * Picks one of eight drawables from shaking enabled, power button enabled and light on, and
	 * builds text naming the two trigger states. For example, shaking on, power button off and
	 * light on gives torch_listen_off_torch_light_on_shake_on, with the inactive text for the
	 * power button and the active text for shaking.
	 */
	final void updateNotification() {

		try {
			String appName = getResources().getString(R.string.d_app_name_demo);
			String message = "";

			if (shakeEnabled == false) {
				if (powerButtonEnabled == true) {
					if (torchLightOn == true) {
						notificationDrawable = R.drawable.torch_listen_on_torch_light_on_shake_off;
					} else {
						notificationDrawable = R.drawable.torch_listen_on_torch_light_off_shake_off;
					}
					message = getResources().getString(R.string.d_power_button) + ": " 
							+ getResources().getString(R.string.pref_x_cb_active) + " "
							+ getResources().getString(R.string.d_shaking) + ": "
							+ getResources().getString(R.string.pref_x_cb_inactive);
				} else {
					if (torchLightOn == true) {
						notificationDrawable = R.drawable.torch_listen_off_torch_light_on_shake_off;
					} else {
						notificationDrawable = R.drawable.torch_listen_off_torch_light_off_shake_off;
					}
					message = getResources().getString(R.string.d_power_button) + ": " 
							+ getResources().getString(R.string.pref_x_cb_inactive) + " "
							+ getResources().getString(R.string.d_shaking) + ": "
							+ getResources().getString(R.string.pref_x_cb_inactive);
				}
			} else {
				if (powerButtonEnabled == true) {
					if (torchLightOn == true) {
						notificationDrawable = R.drawable.torch_listen_on_torch_light_on_shake_on;
					} else {
						notificationDrawable = R.drawable.torch_listen_on_torch_light_off_shake_on;
					}
					message = getResources().getString(R.string.d_power_button) + ": " 
							+ getResources().getString(R.string.pref_x_cb_active) + " "
							+ getResources().getString(R.string.d_shaking) + ": "
							+ getResources().getString(R.string.pref_x_cb_active);
				} else {
					if (torchLightOn == true) {
						notificationDrawable = R.drawable.torch_listen_off_torch_light_on_shake_on;
					} else {
						notificationDrawable = R.drawable.torch_listen_off_torch_light_off_shake_on;
					}
					message = getResources().getString(R.string.d_power_button) + ": " 
							+ getResources().getString(R.string.pref_x_cb_inactive) + " "
							+ getResources().getString(R.string.d_shaking) + ": "
							+ getResources().getString(R.string.pref_x_cb_active);
				}
			}
	
			// On API 26 and later the notification is posted through startForeground, which makes
			// the service a foreground service; earlier versions only post it.
			if(notifyEnabled == true) {
				// Both fields are null before initialize and after cleanUp, and then nothing is
				// posted.
				if((notificationViews != null) && (notificationManager != null)) {
	
					notificationBuilder.setSmallIcon(notificationDrawable);
	
					notificationViews.setImageViewResource(R.id.cn_iv_image_right, notificationDrawable);
					notificationViews.setTextViewText(R.id.cn_tv_title, appName);
					notificationViews.setTextViewText(R.id.cn_tv_text, message);
	
					Notification notification = notificationBuilder.build();
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForeground(notificationId, notification);
					} else {
						notificationManager.notify(notificationId, notification);
					}
				}
			} else {
				if (notificationManager != null) {
					notificationManager.cancel(notificationId);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	//
	// Turns the torch on or off
	//
	public void setTorchState(boolean isTorchStarted, boolean isTorchUsedElsewhere, boolean isPowerPressedFromTask, boolean isPowerPressedFromTaskWithTasks, String message) {

		try
		{
			if(isTorchStarted) {

				if (isThreadAlive(torchThread) == false) { // thread was not yet running or was stopped
					TorchTask torchTask = new TorchTask();
			         torchTask.setParams(isTorchStarted, isTorchUsedElsewhere, isPowerPressedFromTask, isPowerPressedFromTaskWithTasks, message);
			         torchThread = new Thread(torchTask);
			         torchThread.start();
			    }
			} else {
				if (torchController != null) {
					if (torchController.isTorchOn()) {
						// The hardware is switched off only when the controller reports it on, but
						// the flags and the displays are reset either way.
						torchController.switchTorch(false, message);
					}
				}
				torchLightOn = false;
				lastEventTime = 0;

				updateNotification();
				updateWidgets();

				// Broadcasts the false started flag together with the caller's used-elsewhere flag
				// and no error text.
				sendStateBroadcast(isTorchStarted,isTorchUsedElsewhere,"");
			}
		}
		catch (Exception e)
		{
		}
	}

	public void startListenThread() {
		// Both conditions are needed. startPending is set by resumeIfEnabled, and the liveness
		// check keeps a second TimeoutWatcher from starting while one is alive.
		if ((startPending == true) && (isThreadAlive(listenThread) == false)) { // thread was not yet running or was stopped
			TimeoutWatcher timeoutWatcher = new TimeoutWatcher(this);
			listenThread = new Thread(timeoutWatcher);
			listenThread.start();
		}
	}

	/**
	 * Does nothing while the light is off, so listening starts only once a switch-on has succeeded
	 * or the static flag is already true.
	 */
	private void resumeIfEnabled() {

		try
		{
			if (torchLightOn == true) {
				startPending = true;
				startListenThread();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rebuilds every stored widget from scratch: light on shows the start_service selector and
	 * light off shows the stop_service selector.
	 */
	public void updateWidgets() {

		try
		{
			if(widgetIds == null)
			{
				return;
			}

			for (int widgetId : widgetIds)
			{
				RemoteViews widgetView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);

				if (torchLightOn) {
					widgetView.setImageViewResource(R.id.wl_ib_widget_icon, R.drawable.na_selector_ib_start_service);
				} else {
					widgetView.setImageViewResource(R.id.wl_ib_widget_icon, R.drawable.na_selector_ib_stop_service);
				}

				// The icon sends clickAction to ReceiverWidgetProvider with all widget ids, and
				// the rest of the layout opens MainActivity.
				Intent intent = new Intent(getApplicationContext(), ReceiverWidgetProvider.class);
				intent.putExtra("start_service", true);
				Intent intentInaktiv = new Intent(getApplicationContext(), MainActivity.class);

				intent.setAction(ReceiverWidgetProvider.clickAction);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);

				// Broadcast to the widget provider for the icon, activity for the layout
				PendingIntent clickPI = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent clickPIinaktiv = PendingIntent.getActivity(getApplicationContext(), 1, intentInaktiv, 0);
				widgetView.setOnClickPendingIntent(R.id.wl_ib_widget_icon, clickPI);
				widgetView.setOnClickPendingIntent(R.id.wl_ll_layout, clickPIinaktiv);

				// Push the updated view to the widget
				widgetManager.updateAppWidget(widgetId, widgetView);
			}
		}
		catch (Exception e) {}
	}

	public class LocalBinder extends Binder {
	}

	/**
	 * A one-shot task: setParams must run before the thread starts, and run then vibrates,
	 * switches the torch and publishes the result.
	 */
	public class TorchTask implements Runnable {

		private boolean isTorchStarted;
		private boolean isTorchUsedElsewhere;
		private boolean isPowerPressedFromTask;
		private boolean isPowerPressedFromTaskWithTasks;
		private String message;
		   
		public void setParams(boolean isTorchStarted, boolean isTorchUsedElsewhere, boolean isPowerPressedFromTask, boolean isPowerPressedFromTaskWithTasks, String message) {
			this.isTorchStarted = isTorchStarted;
			this.isTorchUsedElsewhere = isTorchUsedElsewhere;
			this.isPowerPressedFromTask = isPowerPressedFromTask;
			this.isPowerPressedFromTaskWithTasks = isPowerPressedFromTaskWithTasks;
			this.message = message;
		}
		      
		@Override
		public void run() {

			try
			{
				String currentTime = TimeUtils.currentTimeStamp();
				String currentTimeVibrate = "";

				String timeTrace = currentTime;

				Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

				// Vibrates for 300 milliseconds only when the device has a vibrator and the
				// setting allows it.
				if (vibrator.hasVibrator() && vibrateEnabled) {

					vibrator.vibrate(300);
					currentTimeVibrate = TimeUtils.currentTimeStamp();
					timeTrace += ";v=" + currentTimeVibrate;
				}


				boolean proceedOK = false;
				String errorMessage = "";

				if (torchController != null) {

					// The caller's used-elsewhere flag chooses the branch. If false, the
					// controller is re-initialised when off, and the result of switchTorch(true)
					// decides success.
					if (isTorchUsedElsewhere == false) {
						if (torchController.isTorchOn() == false) {
							torchController.init();
						}

						timeTrace += ";c=" + TimeUtils.currentTimeStamp();
						proceedOK = torchController.switchTorch(true, this.message);
						if (proceedOK == false) {
							errorMessage = getResources().getString(R.string.d_information_torch_is_currently_being_used_by_another_process);
						}
					}
					// If the flag is true, the controller is switched off and the task still takes
					// the success path below, so torchLightOn becomes true.
					if (isTorchUsedElsewhere == true) {
						torchController.switchTorch(false, this.message);
						proceedOK = true;
					}

				} else {
					// A null controller, before initialize(1) or after cleanUp, is reported with
					// the same "used by another process" text.
					errorMessage = getResources().getString(R.string.d_information_torch_is_currently_being_used_by_another_process);
				}

				// Now decide whether we can update our state
				if (proceedOK == true) {

					timeTrace += ";" + TimeUtils.currentTimeStamp(); // after success

					// The broadcast is sent before torchLightOn is set; the resume, notification
					// and widget calls after it read the new value.
					sendStateBroadcast(isTorchStarted,isTorchUsedElsewhere,"");

					torchLightOn = true;
					lastEventTime = TimeUtils.currentTimeMillis();

					// With torchLightOn now true, this sets startPending and starts the listen
					// thread.
					resumeIfEnabled();
					updateNotification();
					updateWidgets();

				} else {
					timeTrace += ";" + TimeUtils.currentTimeStamp();
					// On failure the broadcast carries false and the error text, and torchLightOn
					// keeps its previous value.
					sendStateBroadcast(false,isTorchUsedElsewhere, errorMessage);
				}

			} catch (Exception e) { 
			}
		}
	}
}
