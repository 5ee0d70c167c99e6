package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's listener base class. Every callback does nothing unless a
 * subclass overrides it; the stand-in ads only ever call onAdFailedToLoad.
 */
public abstract class AdListener
{
    /** The ad was closed. */
    public void onAdClosed()
    {
    }

    /** The load failed with the given code. */
    public void onAdFailedToLoad(int errorCode)
    {
    }

    /** The user left the app through the ad. */
    public void c()
    {
    }

    /** The ad was loaded. */
    public void onAdLoaded()
    {
    }

    /** The ad was opened. */
    public void e()
    {
    }
}
