/*
 * Formats the current time or a given time with SimpleDateFormat in the default locale, and
 * supplies the epoch-millisecond clock behind the package's stored timestamps.
 */
package eu.valriza.tools.torch.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils
{
	public static String currentDateStamp()
	{
		Date currDateTime = new Date();
		// A new formatter is built per call, so no SimpleDateFormat instance is shared between
		// threads. The pattern gives the date, an underscore, then the time to the millisecond.
		SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.getDefault());
		return tf.format(currDateTime);
	}

	public static String formatMillis(long timeMillis, String format)
	{
		return (new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeMillis)));
	}

	public static String formatNow(String format)
	{
		return (new SimpleDateFormat(format, Locale.getDefault()).format(new Date()));
	}

	public static String currentTimeStamp()
	{
		Date currDateTime = new Date();
		SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
		return tf.format(currDateTime);
	}

    public static long currentTimeMillis()
    {
        long retValue = 0; // REAL TIME

        // retValue is 0 at this point, so the Calendar wall-clock time is returned.
        if (retValue == 0)
        {
            retValue = Calendar.getInstance().getTimeInMillis();
        }
        return (retValue);
    }

} // class TimeUtils
