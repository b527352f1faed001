package de.lanlerix.ui.map;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.lanlerix.R;

/**
 * Map screen that shows an interstitial ad every few user actions. The subclass continues the
 * interrupted action in showAdReturns once the ad closes.
 */
public abstract class LanlerixMapAdActivity extends MapActivityBase {
    private static final String TAG = "AdActivity";
    private int actionCounter=2; //2 so show after 3 actions
    private boolean adsFreeVersion = false;
    private InterstitialAd interstitial;
    private int menuItemId;

    /**
     * Call to show an ad.
     *
     * @return true if an ad was shown.
     */
    protected boolean showsAd(int menuItemId) {
        boolean isShown = false;
        if (!adsFreeVersion) {
            // Stored so the ad listener can pass it to showAdReturns after the ad ends.
            this.menuItemId = menuItemId;
            // The counter starts at 2, so the 3rd call reaches 5 and is the first that may show an
            // ad. After that, every 5th call may show one.
            actionCounter++;
            // Show an ad every 5 actions
            if ((actionCounter % 5) == 0) {


                // If no ad has loaded yet (or its load failed) this turn is skipped, a new ad is
                // requested and false is returned. The caller then continues its own work, because
                // showAdReturns will not follow.
                if (interstitial.isLoaded()) {
                    Log.i(TAG, "showAd");
                    interstitial.show();
                    isShown = true;
                } else {
                    requestNewInterstitial();
                }
            }
        }
        return isShown;
    }

    public boolean isAdsFreeVersion() {
        return adsFreeVersion;
    }

    public void setAdsFreeVersion(boolean adsFreeVersion) {
        this.adsFreeVersion = adsFreeVersion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In the ad-free case no interstitial is created, and showsAd relies on adsFreeVersion to
        // never touch it.
        adsFreeVersion = preferences.hasAdFreeVersion();
        if (!adsFreeVersion) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            requestNewInterstitial();
            interstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLeftApplication() {
                    Log.i(TAG,"ad left app");
                }

                @Override
                public void onAdClosed() {
                    Log.i(TAG,"ad closed");
                    // Resume the action that triggered the ad, then preload the next ad so a later
                    // showsAd finds one loaded.
                    showAdReturns(menuItemId);
                    requestNewInterstitial();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.i(TAG, "ad failed to load, error code:  " + errorCode);
                    // No ad was shown, so no action is resumed; the next ad turn loads again.
                }

                @Override
                public void onAdOpened() {
                    Log.i(TAG, "ad opened");

                }

                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "ad loaded");
                }

            });
            requestNewInterstitial();
        }
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
            .build();
        interstitial.loadAd(adRequest);

    }

    /**
     * Called when the advertisement returned. Override this method and continue the work that was reason to show the
     * advertisement.
     */
    protected abstract void showAdReturns(int menuItemId);
}
