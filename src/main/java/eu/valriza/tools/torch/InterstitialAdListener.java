/*
 * Clears AdManager's interstitialRequested flag in every callback it overrides, so a new request
 * can follow; when the interstitial closes it also asks AdManager to load the next one.
 */
package eu.valriza.tools.torch;

/** Interstitial ad listener */
class InterstitialAdListener extends com.google.android.gms.ads.AdListener {
    final AdManager adManager;

    InterstitialAdListener(AdManager adManager) {
        super();
        this.adManager = adManager;
    }

    @Override
    public void onAdClosed() { adManager.interstitialRequested = false; adManager.loadInterstitial(); }

    @Override public void onAdFailedToLoad(int errorCode) { adManager.interstitialRequested = false; }
    @Override public void c() { adManager.interstitialRequested = false; }
    @Override public void onAdLoaded() { adManager.interstitialRequested = false; }
    @Override public void e() { adManager.interstitialRequested = false; }
}
