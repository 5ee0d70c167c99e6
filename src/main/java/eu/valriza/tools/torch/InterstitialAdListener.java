package eu.valriza.tools.torch;

/** Interstitial ad listener */
class InterstitialAdListener extends com.google.android.gms.ads.a_2 {
    final AdManager adManager;

    InterstitialAdListener(AdManager adManager) {
        super();
        this.adManager = adManager;
    }

    @Override
    public void a() { adManager.interstitialRequested = false; adManager.loadInterstitial(); }

    @Override public void a(int i) { adManager.interstitialRequested = false; }
    @Override public void c() { adManager.interstitialRequested = false; }
    @Override public void d() { adManager.interstitialRequested = false; }
    @Override public void e() { adManager.interstitialRequested = false; }
}
