/*
 * Shows mediated ads, checks for app updates and tracks Cast sessions for activities that extend
 * this base class. Each onStart initialises the ad SDK, rebuilds the shared static touch counter
 * with the previous counter's value and runs the update check. When the counter callback reports a
 * value above its threshold, the callback shows a ready rewarded video or, failing that, a ready
 * interstitial. Otherwise it requests new ads. The Cast listener keeps the application-wide
 * session field current, and onResume and onPause pass lifecycle events on to the ad SDK.
 */
package com.lanlatia.tv.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.lanlatia.tv.BuildConfig;
import com.lanlatia.tv.MyApplication;
import com.lanlatia.tv.R;
import com.lanlatia.tv.base.utils.MyTouchCounter;
import com.lanlatia.tv.inappupdate.UpdateRequest;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class AdvertisementActivity extends AppCompatActivity {
    private static final String TAG = "advertizable-activity";
    public RequestQueue requestQueue;

    /**
     * Records which ad unit was last shown or loaded. It is static, so all instances of this
     * activity share it, and both the counter callback and loadRewardedAd write to it.
     */
    protected static IronSource.AD_UNIT lastShown = IronSource.AD_UNIT.REWARDED_VIDEO;

    /**
     * Runs on every start, so the SDK is initialised again each time the activity comes back into
     * view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initIronSource();
        // Carries the old counter's value into the new one, so accumulated progress toward an ad
        // is not lost when an activity restarts. With no earlier counter, counting starts from 0.
        Integer defaultValue = 0;
        if (counter != null) {
            defaultValue = counter.getValue().intValue();
        }
        // The callback reads the static counter field when it runs, so it always resets whichever
        // counter was created most recently.
        counter = new MyTouchCounter(getApplicationContext(), defaultValue, (context, counterValue) -> {
            Log.d("ADSTAG", "counterValue: " + String.valueOf(counterValue));
            // Only values strictly above 400000 can show an ad. The counter is reset before
            // showing, so the next ad needs a full count again.
            if (counterValue > 400000) {
                counter.setValue(0);
                // Rewarded video takes priority. Each branch returns after showing, so loadAds
                // runs only when nothing was shown, either below the threshold or with no ad
                // ready.
                if (IronSource.isRewardedVideoAvailable()) {
                    lastShown = IronSource.AD_UNIT.REWARDED_VIDEO;
                    Log.d(TAG, "counterValue: rewarded_ad available");
                    IronSource.showRewardedVideo("REWARD_AD");
                    return;
                } else if (IronSource.isInterstitialReady()) {
                    lastShown = IronSource.AD_UNIT.INTERSTITIAL;
                    Log.d(TAG, "counterValue: shall interstitial_ad available");
                    IronSource.showInterstitial("Interstitial_AD");
                    return;
                }
            }
            // No ad was shown: make sure ads get loaded
            loadAds();
        });
        checkUpdate();
    }

    /**
     * Static, so once any update response has arrived, no later start of any subclass checks again
     * while the process lives. It is set only inside the callback, so a request that never answers
     * lets the next onStart try again.
     */
    private static Boolean updateChecked = false;

    private void checkUpdate() {
        Log.d(TAG, "checkUpdate: update chekced" + updateChecked);
        if (updateChecked) return;
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.check(this, (response) -> {
            // Set before parsing, so a malformed response still counts as checked and is not
            // requested again.
            updateChecked = true;
            try {
                // Compares versions as floats; for example, a server version of "2.0" against an
                // installed "1.5" opens UpdateActivity. A non-numeric string throws
                // NumberFormatException, which the catch below swallows, so no update screen
                // appears.
                if (Float.parseFloat(response.getVersionNumber()) > Float.parseFloat(BuildConfig.VERSION_NAME)) {
                    Intent intent = new Intent(this, com.lanlatia.tv.inappupdate.UpdateActivity.class);
                    intent.putExtra("KEY_URGENT", response.getUrgent());
                    intent.putExtra("KEY_DOWNLOAD_URL", response.getDownloadUrl());
                    intent.putExtra("KEY_VERSION", response.getVersionNumber());
                    intent.putExtra("KEY_DESCRIPTION", response.getDescription());
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Static and shared by every subclass instance. It stays null until the first onStart creates
     * it.
     */
    public static MyTouchCounter counter;


    //////////////////////////////////////////////////////////
    /////////////// START GOOGLE CAST SDK ///////////////////
    public class MySessionManagerListener implements SessionManagerListener<CastSession> {
        /**
         * Keeps the application's shared Cast session in step with session events. This method
         * clears the shared session only when the ended session is the one stored, so a newer
         * session is not wiped by a late end event for an older one.
         */
        @Override
        public void onSessionEnded(CastSession session, int error) {
            Log.d(TAG, "onSessionEnded: ");
            if (session == ((MyApplication) getApplication()).mCastSession) {
                ((MyApplication) getApplication()).mCastSession = null;
            }
            // Rebuilds the options menu so menu items reflect the changed session state.
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed or started session replaces whatever session the application held before.
            Log.d(TAG, "onSessionResumed: ");
            ((MyApplication) getApplication()).mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Log.d(TAG, "onSessionStarted: ");
            ((MyApplication) getApplication()).mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            Log.d(TAG, "onSessionStarting: ");

        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.d(TAG, "onSessionStartFailed: ");

        }

        @Override
        public void onSessionEnding(CastSession session) {
            Log.d(TAG, "onSessionEnding: ");

        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Log.d(TAG, "onSessionResuming: ");

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Log.d(TAG, "onSessionResumeFailed: ");

        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.d(TAG, "onSessionSuspended: ");

        }

    }


    /////////////// END GOOGLE CAST SDK ///////////////////
    //////////////////////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Consent and metadata flags are set on each call, and the two init calls register the
     * interstitial and rewarded video units under the same app id read from resources.
     */
    private void initIronSource() {
        IronSource.setConsent(true);
        IronSource.setMetaData("do_not_sell", "true");
        IronSource.init(this, getResources().getString(R.string.iron_source_ad_app_id), IronSource.AD_UNIT.INTERSTITIAL);
        IronSource.init(this, getResources().getString(R.string.iron_source_ad_app_id), IronSource.AD_UNIT.REWARDED_VIDEO);
        IronSource.setMetaData("Vungle_coppa", "true");
        IronSource.setMetaData("UnityAds_coppa", "true");
        IronSource.setMetaData("is_test_suite", "enable");
    }

    /**
     * Also runs integration validation and enables adapter debug output each time it is reached,
     * which can happen on every counter callback that shows no ad.
     */
    private void loadAds() {
        IntegrationHelper.validateIntegration(this);
        IronSource.shouldTrackNetworkState(this, true);
        IronSource.setAdaptersDebug(true);
        // Loads the rewarded ad before the interstitial, so lastShown ends up as REWARDED_VIDEO
        // after any loadAds call.
        loadRewardedAd();
        loadInterstitialAd();
    }

    /**
     * Builds a 320x50 banner marked adaptive and requests it for the "Banner_AD" placement. The
     * banner layout is created here but not added to any view in this method.
     */
    private void showBannerAd() {
        // Create a banner
        ISBannerSize size = new ISBannerSize(320, 50);
        size.setAdaptive(true);
        IronSourceBannerLayout banner = com.ironsource.mediationsdk.IronSource.createBanner(this, size);

        // Load a banner
        com.ironsource.mediationsdk.IronSource.loadBanner(banner, "Banner_AD");

        banner.setLevelPlayBannerListener(new LevelPlayBannerListener() {
            @Override
            public void onAdLoaded(AdInfo adInfo) {
            }

            @Override
            public void onAdLoadFailed(IronSourceError error) {

            }

            @Override
            public void onAdClicked(AdInfo adInfo) {

            }

            @Override
            public void onAdScreenPresented(AdInfo adInfo) {

            }

            @Override
            public void onAdScreenDismissed(AdInfo adInfo) {

            }

            @Override
            public void onAdLeftApplication(AdInfo adInfo) {

            }

        });
    }

    /**
     * Only requests an interstitial when none is ready and installs the listener. Showing happens
     * in the counter listener.
     */
    private void loadInterstitialAd() {
        // Request a new ad if ad is not loaded
        if (!com.ironsource.mediationsdk.IronSource.isInterstitialReady()) {
            com.ironsource.mediationsdk.IronSource.loadInterstitial();
        }

        // The SDK keeps one interstitial listener, so each call replaces the one installed by the
        // previous call.
        IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {
                Log.i(TAG, "onAdReady: interstitial ad is ready");
            }

            @Override
            public void onAdLoadFailed(IronSourceError error) {
                Log.w(TAG, "onAdLoadFailed: " + error);
            }

            @Override
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                Log.w(TAG, "onAdShowFailed: " + error);
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {

            }

            @Override
            public void onAdShowSucceeded(AdInfo adInfo) {
                Log.i(TAG, "onAdShowSucceeded: interstitial ad shown successfully");

            }

            @Override
            public void onAdClosed(AdInfo adInfo) {

            }

            @Override
            public void onAdOpened(AdInfo adInfo) {

            }

        });
    }

    /**
     * Like loadInterstitialAd, this only loads and installs the listener. Showing happens in the
     * counter listener.
     */
    private void loadRewardedAd() {
        // Overwrites lastShown even though nothing is shown here.
        lastShown = IronSource.AD_UNIT.REWARDED_VIDEO;
        Log.d(TAG, "loadRewardedAd: " + IronSource.isRewardedVideoAvailable());
        // Only requests a new video when none is available, so repeated loadAds calls do not stack
        // requests while one is ready.
        if (!IronSource.isRewardedVideoAvailable()) {
            IronSource.loadRewardedVideo();
        }

        IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {
            @Override
            public void onAdAvailable(AdInfo adInfo) {
                Log.d(TAG, "onAdAvailable: " + adInfo.getInstanceName());
                IronSource.loadRewardedVideo();
            }

            @Override
            public void onAdUnavailable() {
                Log.d(TAG, "onAdUnavailable: ");
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
                Log.d(TAG, "onAdOpened: ");

            }

            @Override
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                Log.w(TAG, "onAdShowFailed: " + error);
            }

            @Override
            public void onAdClicked(Placement placement, AdInfo adInfo) {
                Log.d(TAG, "onAdClicked: ");

            }

            @Override
            public void onAdRewarded(Placement placement, AdInfo adInfo) {
                Log.d(TAG, "onAdRewarded: ");
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                Log.d(TAG, "onAdClosed: ");
            }

        });
    }


    public interface OkListen {
        void onOkListen(DialogInterface dialog);
    }

    public interface CancelListen {
        void onCancelListen(DialogInterface dialog);
    }

    /**
     * Shows an update prompt whose buttons hand the dialog to the caller's listeners.
     */
    public void showUpdateDialogue(OkListen onOk, CancelListen onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
// Add the buttons
        builder.setTitle("Update Available")
                .setMessage("A Newer Version is Available Please Click Ok To Download")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no OK listener, OK just closes the dialog.
                        if (onOk != null) onOk.onOkListen(dialog);
                        else dialog.dismiss();
                    }
                });

        // A Cancel button exists only when a cancel listener is given.
        if (onCancel != null) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    {
                        onCancel.onCancelListen(dialog);
                    }
                }
            });
        }
        // Without a cancel listener the dialog is also not cancelable, so back or an outside touch
        // cannot dismiss it and OK is the only way out.
        AlertDialog dialog = builder.setCancelable(onCancel != null).create();
        dialog.show();
    }


    // Override onResume
    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the ad SDK; onPause below does the matching forward.
        IronSource.onResume(this);
    }

    // Override onPause()
    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }
}
