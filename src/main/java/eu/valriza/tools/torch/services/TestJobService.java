/*
 * Each run makes a single startForegroundService call for ServiceMainApplication through the
 * application context, then reports the job as finished at once, so a stop request has nothing
 * left to reschedule.
 */
package eu.valriza.tools.torch.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

/**
 * The job that ServiceController.scheduleJob schedules on Android O and later: when it runs, it
 * starts ServiceMainApplication in the foreground.
 */
@TargetApi(Build.VERSION_CODES.O)
public class TestJobService extends JobService
{
	@Override
	public boolean onStartJob(JobParameters params)
	{
		try
		{
			// Any exception thrown by the start is dropped, and the job still reports itself
			// finished.
			startForegroundService(new Intent(getApplicationContext(), ServiceMainApplication.class));
		}
		catch (Exception ignore)
		{
		}
		// The start is done at once, so no work is left running for this job.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		// false asks JobScheduler not to reschedule the job when it is stopped.
		return false;
	}
}
