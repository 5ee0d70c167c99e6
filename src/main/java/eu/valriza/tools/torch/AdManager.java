/*
 * Wraps one banner ad and one interstitial ad for a host screen. loadBanner and initInterstitial
 * store the Context that the later network checks use, so one of them must run before
 * showInterstitial. Each loadBanner call creates a banner, places it in the given container with a
 * BannerAdListener bound to this manager, and keeps it in adView for pausing, removing or
 * destroying. The interstitial is created once, requested at most once while interstitialRequested
 * is set, and shown only through tryShowInterstitial.
 */
package eu.valriza.tools.torch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import eu.valriza.tools.torch.tools.AppUtils;
import eu.valriza.tools.torch.tools.TimeUtils;

public class AdManager {

    private AdView adView = null;
	LinearLayout bannerContainer = null;
	
	/**
	 * Reset to false on every loadBanner call; nothing in this class sets it to true, and
	 * isAdLoaded reports it.
	 */
	boolean adLoaded = false;
	long lastAdTime = 0;
	private long timestamp = 0;
	boolean interstitialRequested = false;

	public interface AdClosedListener {
		void onAdClosed();
	}

	AdClosedListener closeListener = null;

    private InterstitialAd interstitialAd = null;
	
	private Context context;
	
	public AdManager() { }	
	
	/**
	 * Walks the view tree depth first, calling pauseTimers on the WebViews it meets; any exception
	 * ends the walk silently. pauseTimers acts on all WebViews of the process, not just this one.
	 */
	private void pauseWebViews(ViewGroup viewGroup) {
		try {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View view = viewGroup.getChildAt(i);
				if (view instanceof WebView)
					((WebView) view).pauseTimers();
				pauseWebViews((ViewGroup) view);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * Mirror of pauseWebViews using resumeTimers; loadBanner calls it right after loadAd so the
	 * new banner's WebView timers run.
	 */
	private void resumeWebViews(ViewGroup viewGroup) {
		try {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View view = viewGroup.getChildAt(i);
				if (view instanceof WebView)
					((WebView) view).resumeTimers();
				resumeWebViews((ViewGroup) view);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Ignores its argument and checks the network with the stored context field, so that field
	 * must already be set by initInterstitial or loadBanner.
	 */
	private boolean isAdEnabled(Context context) {
		try {
			if (AppUtils.isNetworkAvailable(this.context)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Once loadAd succeeds the flag stays set here, so later calls return early. A null
	 * interstitialAd fails before the flag is set, and the listener is attached only after loading
	 * has started.
	 */
	final void loadInterstitial() {
		try {
			if (interstitialRequested) {
				return;
			}
			AdRequest adRequest = new AdRequest.Builder().build();
			this.interstitialAd.loadAd(adRequest);
			interstitialRequested = true;
			this.interstitialAd.setAdListener(new eu.valriza.tools.torch.InterstitialAdListener(this));
		} catch (Exception e) {
		}
	}

	/**
	 * removeBanner keeps the adView reference, so this is the method that finally destroys the
	 * banner and clears it.
	 */
	public void destroyBanner() {
		try {
			if (this.adView != null) {
				this.adView.destroy();
				adView = null;
			}
		} catch (Exception e) {
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * The interstitial is created only if the network is reachable right now, and only once; with
	 * no network the field stays null and later calls do nothing.
	 */
	public void initInterstitial(Context context) {
		try {
			this.context = context;
			if (isAdEnabled(context)) {
				if (this.interstitialAd == null) {
					this.interstitialAd = new InterstitialAd(context);
					this.interstitialAd.setAdUnitId("INTERSTITIAL_AD_UNIT_ID");
				}
			}
		} catch (Exception r) {
		}
	}

	public void loadBanner(Context context, LinearLayout bannerContainer) {
		try {
			this.bannerContainer = bannerContainer;
			this.context = context;
			adLoaded = false;
			// The container is hidden here and nothing in this method makes it visible again, even
			// after a successful request.
			this.bannerContainer.setVisibility(View.GONE);
			boolean isNetworkAvailable = AppUtils.isNetworkAvailable(this.context);
			timestamp = TimeUtils.currentTimeMillis();
			if (isNetworkAvailable) {
				if (this.bannerContainer != null) {
                    try {
                        // A new AdView replaces any earlier one in the field without removing the
                        // earlier one from the container.
                        adView = new AdView(this.context);
                        if (this.adView.getAdUnitId() == null) {
                            this.adView.setAdUnitId("BANNER_AD_UNIT_ID");
                        }
                        if (this.adView.getAdSize() == null) {
                            adView.setAdSize(AdSize.g);
                        }

                        adView.setAdListener(new eu.valriza.tools.torch.BannerAdListener(this));
                        this.bannerContainer.addView(adView);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        this.adView.loadAd(adRequest);
                        resumeWebViews(adView);
                    } catch (Exception ex) {
                        ex.toString();
                    }
                }

			} else {
				this.bannerContainer.setVisibility(View.GONE);
			}
		} catch (Exception x) {
		}
	}

	public void setCloseListener(AdClosedListener closeListener) {
		this.closeListener = closeListener;
	}
	
	/**
	 * Only starts loading, when the interstitial is missing, not yet loaded, or reload is true;
	 * displaying is left to tryShowInterstitial.
	 */
	public void showInterstitial(boolean reload) {
		try {
			if (isAdEnabled(this.context)) {
				if (this.interstitialAd == null || !this.interstitialAd.isLoaded() || reload) {
					loadInterstitial();
				}
			}
		} catch (Exception x) {
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getLastAdTime() {
		return lastAdTime;
	}

	public Boolean isAdLoaded() {
		return adLoaded;
	}

	public Boolean isAdAvailable() {
		return true;
	}
	
	/**
	 * Detaches the banner and pauses WebView timers but keeps adView set, so pauseBanner and
	 * destroyBanner can still reach it.
	 */
	public void removeBanner() {
		try {
			if (this.adView != null) {
				this.adView.b();
				this.bannerContainer.removeView(this.adView);
				pauseWebViews(this.adView);
				this.adView.removeAllViews();
			}			
		} catch (Exception e) {

		} 
	}	

	public void pauseBanner() {
		try {
			if (this.adView != null) {
				this.adView.c();
			}			
		} catch (Exception e) {

		} 
	}
	
	/**
	 * Returns true only when the interstitial exists and its isLoaded() check passes; show() is called on it
	 * only in that case.
	 */
	public boolean tryShowInterstitial() {
		boolean result = false;
		try {
			if (this.interstitialAd != null ) {
				if (this.interstitialAd.isLoaded()) {
					result = true;
					this.interstitialAd.show();
				}
			}
		} catch (Exception e) {

		} 
		// result is set before show() runs, so true is returned even if show() throws.
		return result;
	}
	
}
