/*
 * Turns accelerometer readings into shake events. A strong reading opens a window of time ms, and
 * once more than cnt strong readings fall inside it the listener is called and counting restarts.
 * A strong reading after the window ends clears the count. The first five readings are skipped.
 */
package eu.valriza.tools.torch.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener
{
	public interface ShakeListener
	{
		void onShake();
	}
	
	private ShakeListener listener;
	private int threshold = 6, cnt = 2, time = 500;
	long startFront = 0;
	int count = 0;
	Context context;
	private long skip = 0;
	public boolean enabled = false;
	
	public ShakeDetector(Context context, int cnt, int time, int threshold, ShakeListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.cnt = cnt;
		this.time = time;
		this.threshold = threshold;
		enabled = true;
	}
	
	private float magnitude(SensorEvent event)
	{
		float f = 0;
		
		try
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// squared acceleration relative to squared standard gravity
			f =  (x * x + y * y + z * z) / 96.17039F;
		}
		catch (Exception ignore)
		{
		}

		return(f);
	}
	
	private void reset()
	{
		startFront = 0;
		count = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		try
		{
			float f = magnitude(event);
			if (skip < 5)
			{
				skip++;
				return;
			}
			
			if (f > threshold)
			{
				long t = System.currentTimeMillis();
				
				if (startFront == 0)
					startFront = t;

				if (t - startFront <= time)
				{
					count++;

					// Example: with cnt 2 the third strong reading inside the window fires; weaker
					// readings neither count nor reset.
					if (count > cnt)
					{
						if (!enabled)
							return;

						listener.onShake();
					}
					else
						return;
				}

				reset();
			}
		}
		catch (Exception ignore)
		{
		}
	}
}
