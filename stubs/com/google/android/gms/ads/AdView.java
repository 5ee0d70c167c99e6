package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad network's banner view. There is no ad network here: every load ends, on
 * the main thread, in the listener's onAdFailedToLoad with NO_FILL, and the view stays empty.
 */
public class AdView extends FrameLayout
{
    /** The code a load fails with: no ad to show. */
    public static final int NO_FILL = 3;

    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context)
    {
        super(context);
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize()
    {
        return adSize;
    }

    public void setAdSize(AdSize adSize)
    {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    /**
     * The request is ignored, and nothing checks that a unit id and size were set, unlike the
     * library, which throws when they are missing.
     */
    public void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onAdFailedToLoad(NO_FILL);
            }
        });
    }

    /** Destroys the banner: no callback reaches the listener after this. */
    public void destroy()
    {
        listener = null;
        removeAllViews();
    }

    /** Pauses the banner; an empty banner has nothing to pause. */
    public void b()
    {
    }

    /** Pauses the banner's refresh; an empty banner has nothing to refresh. */
    public void c()
    {
    }
}
