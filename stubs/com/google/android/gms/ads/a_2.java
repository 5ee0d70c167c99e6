package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's listener base class. Every callback does nothing unless a
 * subclass overrides it; the stand-in ads only ever call a(int), the failed load.
 */
public abstract class a_2
{
    /** The ad was closed. */
    public void a()
    {
    }

    /** The load failed with the given code. */
    public void a(int errorCode)
    {
    }

    /** The user left the app through the ad. */
    public void c()
    {
    }

    /** The ad was loaded. */
    public void d()
    {
    }

    /** The ad was opened. */
    public void e()
    {
    }
}
