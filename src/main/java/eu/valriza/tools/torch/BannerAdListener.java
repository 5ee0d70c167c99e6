/*
 * Reacts to banner ad events by updating fields shared with AdManager: a loaded ad shows the
 * banner container, records its load time and calls the close listener; a failed load hides the
 * container and marks the ad unloaded; closing also marks it unloaded.
 */
package eu.valriza.tools.torch;

import android.view.View;

import eu.valriza.tools.torch.tools.TimeUtils;

/** Banner ad listener */
class BannerAdListener extends com.google.android.gms.ads.AdListener {
    final AdManager adManager;

    BannerAdListener(AdManager adManager) {
        super();
        this.adManager = adManager;
    }

    @Override public void onAdClosed() { adManager.adLoaded = false; }

    @Override public void onAdFailedToLoad(int errorCode) {
        adManager.bannerContainer.setVisibility(View.GONE); adManager.adLoaded = false;
    }

    @Override public void c() {}

    @Override public void onAdLoaded() {
        adManager.bannerContainer.setVisibility(View.VISIBLE); adManager.adLoaded = true;
        adManager.lastAdTime = TimeUtils.currentTimeMillis();
        if (adManager.closeListener != null) adManager.closeListener.onAdClosed();
    }

    @Override public void e() {}
}
