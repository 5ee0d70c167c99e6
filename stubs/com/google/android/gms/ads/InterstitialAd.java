package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad network's full-screen ad. There is no ad network here: a load ends, as the
 * banner's does, in the listener's onAdFailedToLoad with AdView.NO_FILL, and the ad is never ready to show.
 */
public class InterstitialAd
{
    private final AdView ad;

    public InterstitialAd(Context context)
    {
        ad = new AdView(context);
    }

    public void setAdUnitId(String adUnitId)
    {
        ad.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener listener)
    {
        ad.setAdListener(listener);
    }

    /**
     * Unlike the library, which throws without an ad unit id, this load needs none.
     */
    public void loadAd(AdRequest request)
    {
        ad.loadAd(request);
    }

    /** Whether an ad is loaded and ready: never, without an ad network. */
    public boolean isLoaded()
    {
        return false;
    }

    /** Shows the loaded ad; there is none to show. */
    public void show()
    {
    }
}
