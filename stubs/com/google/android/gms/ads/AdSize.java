package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's banner sizes: only the one size AdManager asks for.
 */
public class AdSize
{
    /** The standard banner, 320 x 50 dp. */
    public static final AdSize g = new AdSize(320, 50);

    /**
     * Unlike the library's AdSize, no getWidth or getHeight exposes these.
     */
    final int width;
    final int height;

    AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
