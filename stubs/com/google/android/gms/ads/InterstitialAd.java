package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad network's full-screen ad. There is no ad network here: a load ends, on the
 * main thread, in the listener's a(int) with AdView.NO_FILL, and the ad is never ready to show.
 */
public class InterstitialAd
{
    private String adUnitId;
    private a_2 listener;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(a_2 listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.a(AdView.NO_FILL);
            }
        });
    }

    /** Whether an ad is loaded and ready: never, without an ad network. */
    public boolean b()
    {
        return false;
    }

    /** Shows the loaded ad; there is none to show. */
    public void c()
    {
    }
}
