/*
 * Starts, stops and sends commands to the main torch service for one caller, which is the
 * activity, the system receiver or a widget. handleTrigger compares the stored identifier with the
 * service's identifier to decide whether the service must be started. If it must, ServiceStartTask
 * waits for the service and then sends the command; otherwise broadcastCommand sends it at once.
 * Below Android O the service is started directly and backed by a repeating alarm; from O on a
 * JobScheduler job is scheduled instead. The starting flag is shared with the worker threads to
 * block overlapping starts.
 */
package eu.valriza.tools.torch.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.ReportLogger;
import eu.valriza.tools.torch.tools.TimeUtils;

import java.util.Calendar;

@SuppressWarnings("Convert2Diamond")
public class ServiceController
{
    /**
     * The owning caller; it chooses the broadcast action and extras, and whether handleTrigger
     * compares identifiers.
     */
    public enum ServiceState
    {
        A_STS_UNKNOWN(0),
        B_STS_ACTIVITY(1),
        C_STS_RECEIVER_SYSTEM(2),
        D_STS_WIDGET(3);

        private int code;
        
        ServiceState(int code)
        {
            this.code = code;
        }
    }
    
    /**
     * The last service identifier seen; empty until handleTrigger or ServiceStartTask records one.
     */
    String identifier = "";
    ServiceState state = ServiceState.A_STS_UNKNOWN;
    Context context;
    /**
     * Set while a worker thread is starting up and cleared by that thread; it is volatile because
     * those threads write it.
     */
    volatile boolean starting = false;
    private Handler handler;
    private Thread taskThread = null, keepAliveThread = null;
    private Intent broadcastIntent = null;
    private int retryDelayMs = 100;

    public ServiceController(Context context, ServiceState state, Handler handler)
    {
        this.context = context;
        this.state = state;
        this.handler = handler;
    }

    /**
     * Posts a bare message code to the handler; without a handler the call does nothing.
     */
    void sendMessage(int message)
    {
        if (handler != null)
        {
            Message msg = handler.obtainMessage();
            msg.what = message;
            msg.arg1 = 0;
            msg.arg2 = 0;
            handler.sendMessage(msg);
        }
    }

    final void broadcastCommand(int operation, int mode, int[] widgetIds)
    {
        try
        {
            // The intent is built once and then reused; for B_STS_ACTIVITY none is built, so
            // nothing is sent.
            if (broadcastIntent == null)
            {
                if (state == ServiceState.C_STS_RECEIVER_SYSTEM)
                {
                    String action = AppUtils.getPackageNameVariant(context.getApplicationContext(), false) + ".f_r1_na_s";
                    broadcastIntent = new Intent(action);
                }

                if (state == ServiceState.D_STS_WIDGET)
                {
                    String action = AppUtils.getPackageNameVariant(context.getApplicationContext(), false) + ".f_r3_na_s";
                    broadcastIntent = new Intent(action);
                }
            }

            // Each call overwrites the extras from the previous call, so only the current
            // operation and mode go out.
            if (broadcastIntent != null)
            {
                if (state == ServiceState.C_STS_RECEIVER_SYSTEM)
                {
                    broadcastIntent.putExtra("i_operation", operation);
                    broadcastIntent.putExtra("i_mode", mode);
                }

                if(state == ServiceState.D_STS_WIDGET)
                {
                    broadcastIntent.putExtra("i_widget_mode", mode);
                    broadcastIntent.putExtra("widget_id", widgetIds);
                }

                // A copy goes out, so the extras of a later call cannot change this broadcast
                // while it waits for delivery.
                context.sendBroadcast(new Intent(broadcastIntent));
            }
        }
        catch (Exception ignore)
        {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleJob(Context context)
    {
        ComponentName serviceName = new ComponentName(context, TestJobService.class);
        // Job id 0 is fixed, so each schedule call replaces a pending job with the same id. The
        // job may run from 10 to 30 seconds after scheduling.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setMinimumLatency(10000);
        builder.setOverrideDeadline(30000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void startServiceCompat(Context context, Intent intent)
    {
        // startMainService calls this only below Android O, so there it takes the startService
        // branch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    private static void startMainService(Context context, ServiceConnection serviceConnection, boolean startService, boolean bindService, boolean startAlarm, int mode, String identifier, int[] widgetIds)
    {
        try
        {
            // From Android O on only the job is scheduled; the mode, identifier and widget ids are
            // not passed to the service on this path.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                scheduleJob(context);
            }
            else
            {
            	
                Intent intent = new Intent(context.getApplicationContext(), ServiceMainApplication.class);
                intent.putExtra("von_mode", mode);
                intent.putExtra("s_identifier", identifier);
                intent.putExtra("widget_id", widgetIds);
	
                if (startService)
                    ServiceController.startServiceCompat(context, intent);
	
                if (startAlarm)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // The alarm first fires one second from now.
                    calendar.add(Calendar.SECOND, 1);
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // Request code 0 and an equal intent let stopMainService rebuild the same
                    // PendingIntent to cancel the alarm; intent equality ignores extras.
                    PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
                    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 10000, pi); // every 10 seconds
                }
            }
        }
        catch (Exception ignore)
        {
        }
    }

    static void stopMainService(Context context, ServiceConnection mConnection, boolean stopService, boolean unbindService, boolean stopAlarm)
    {
        try
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                // This cancels every job the app has scheduled, not only the one from scheduleJob.
                cancelJobs(context);
            }
            else
            {
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, ServiceMainApplication.class);
	
                if(stopService)
                    applicationContext.stopService(intent);
	
                if (unbindService && mConnection != null)
                    context.unbindService(mConnection);
                
                if (stopAlarm)
                {
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
                    am.cancel(pi);
                    pi.cancel();
                }
            }
        }
        catch (Exception ignore)
        {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void cancelJobs(Context context)
    {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancelAll();
    }

    public void startKeepAlive()
    {
        // Only one keep-alive thread runs at a time; see isThreadRunning for what counts as
        // running.
        if (!isThreadRunning(keepAliveThread))
        {
            ServiceBootTask starter = new ServiceBootTask(this);

            try
            {
                starting = true;
                keepAliveThread = new Thread(starter);
                keepAliveThread.start();
            }
            catch (Exception ignore)
            {
                starting = false;
            }
        }
    }

    public void handleTrigger(int operation, int mode, int[] widgetIds, int[] currentlyActiveWidgets)
    {
        try
        {
            boolean start = false;
            String serviceIdentifier = ServiceMainApplication.getIdentifier();
            
            // Activity and widget callers start the service when the identifiers differ or both
            // are empty; the system receiver starts it only when the service has no identifier.
            if (state == ServiceState.B_STS_ACTIVITY || state == ServiceState.D_STS_WIDGET)
            {
            	// This is true when identifier differs from serviceIdentifier, or when both are empty.
            	// Example: "" and "x" start, "x" and "x" do not.
            	if ((!identifier.equals(serviceIdentifier) && !serviceIdentifier.equals("") && !identifier.equals("")) || (!identifier.equals(serviceIdentifier) && serviceIdentifier.equals("") && !identifier.equals("")) || (!identifier.equals(serviceIdentifier) && !serviceIdentifier.equals("") && identifier.equals("")) || (identifier.equals(serviceIdentifier) && serviceIdentifier.equals("") && identifier.equals("")))
            	    start = true;
            }
            
            if (state == ServiceState.C_STS_RECEIVER_SYSTEM)
                if (serviceIdentifier.equals(""))
                    start = true;

            ReportLogger logger = new ReportLogger(this.context, ReportLogger.ReportSource.RSS_SYSTEM);

            // Starts only if the service is not running and no start thread is pending. Example: a
            // widget trigger with identifier "" while the service reports "" starts the service;
            // with matching non-empty identifiers the command is broadcast instead.
            if (!ServiceMainApplication.isRunning() && !starting && start)
            {
                serviceIdentifier = TimeUtils.currentDateStamp();
            	// Any old service and alarm are stopped first; the task thread starts before the
            	// service so it can wait for the new identifier.
            	stopMainService(context, null, true, false, true);
                this.startTask(operation, mode, currentlyActiveWidgets);
                ServiceController.startMainService(context, null, true, false, true, 1, serviceIdentifier, widgetIds);
                logger.log(ReportLogger.ReportType.RST_INFO, "start service", false);
            }
            else
            {
            	// Adopting the service identifier means a later trigger that carries the same one
            	// does not start the service again.
            	this.identifier = serviceIdentifier;
            	
            	if (state == ServiceState.C_STS_RECEIVER_SYSTEM || state == ServiceState.D_STS_WIDGET)
            	{
            		this.broadcastCommand(operation, mode, currentlyActiveWidgets);
            		logger.log(ReportLogger.ReportType.RST_INFO, "execute task", false);
            	}
            }
        }
        catch (Exception ignore)
        {
        }
    }
    
    private boolean isThreadRunning(Thread thread)
    {
        if (thread == null)
            return false;

        // A thread blocked in Thread.sleep is in TIMED_WAITING, not RUNNABLE, so it counts as not
        // running here.
        return (thread.getState() == Thread.State.RUNNABLE);
    }

    private void startTask(int operation, int mode, int[] widgetIds)
    {
        if (!isThreadRunning(taskThread))
        {
            ServiceStartTask starter = new ServiceStartTask(this, operation, mode, widgetIds);

            try
            {
                starting = true;
                taskThread = new Thread(starter);
                taskThread.start();
            }
            catch (Exception ignore)
            {
                starting = false;
            }
        }
    }
}
