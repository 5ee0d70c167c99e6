package com.google.android.gms.ads;

/**
 * Stand-in for the ad network's request (no ad network is reachable here): a plain value that
 * AdView and InterstitialAd accept. Only the members AdManager calls.
 */
public class AdRequest
{
    public static class Builder
    {
        /** Builds the request. */
        public AdRequest build()
        {
            // The builder offers none of the library's options, such as keywords.
            return new AdRequest();
        }
    }
}
