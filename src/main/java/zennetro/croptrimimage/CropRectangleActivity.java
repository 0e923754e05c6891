/*
 * Hosts the crop flow: on first creation it builds the crop fragment's arguments from the
 * launching intent and puts that fragment in the container; later calls swap in preview or result
 * fragments. There are two interstitial slots. interstitialAd is filled by loadNewInterstitial and
 * shown by showInterstitial. intAd is filled by requestAds and consulted by openPreviewFragment,
 * replaceFragment and showAds. Each of these runs its navigation right away when intAd is null,
 * and otherwise waits for an ad event. A native image library is loaded when the class is first
 * initialised.
 */
package zennetro.croptrimimage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import zennetro.croptrimimage.fragments.new_crop.NewCropFragment;
import zennetro.croptrimimage.fragments.result.CropPreviewFragment;
import zennetro.croptrimimage.utilities.Util;
import zennetro.croptrimimage.utilities.billing.BillingPrefs;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class CropRectangleActivity extends AppCompatActivity {

    /**
     * Tag for the first fragment; the result fragment's tag is also used as its back stack entry
     * name.
     */
    private final String TAG_CROP_FRAGMENT = "CROP_FRAGMENT";
    private final String TAG_RESULT_FRAGMENT = "RESULT_FRAGMENT";

    /**
     * Set only by the loadNewInterstitial callback and read only by showInterstitial; it stays
     * null if loading fails.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Set by the requestAds callback; it stays null while ads are disabled or no load has
     * succeeded, and is cleared once shown, as an ad shows only once, so the navigation methods
     * then act at once.
     */
    private InterstitialAd intAd = null;

    private void loadNewInterstitial() {
        // Loading is asynchronous, so the field is assigned later in onAdLoaded; showInterstitial
        // called before then does nothing.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d("cmp_", loadAdError.toString());
            }

            public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
                super.onAdLoaded(loadedAd);
                interstitialAd = loadedAd;
            }
        });
    }

    static {
        // Runs once per class load, before any instance exists; loadLibrary throws
        // UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("NativeImageProcessor");
    }

    private void openCropFragment() {
        NewCropFragment newCropFragment = new NewCropFragment();
        Bundle args = new Bundle();
        Intent intent = getIntent();
        final String action = intent.getAction();
        // A shared image arrives as a Parcelable EXTRA_STREAM and is stored as a Parcelable, while
        // the other branches store a String under the same key, so the fragment has to accept
        // either type.
        if (Intent.ACTION_SEND.equals(action)) {
            args.putBoolean(MainActivity.EXTERNAL_ARG, true);
            args.putParcelable(MainActivity.IMAGE_ARG, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            // The intent's data URI is preferred; the string extra is the fallback, and putString
            // stores null if that extra is absent too.
            if (intent.getData() != null) {
                args.putString(MainActivity.IMAGE_ARG, intent.getData().toString());
            } else {
                args.putString(MainActivity.IMAGE_ARG, intent.getStringExtra(MainActivity.IMAGE_ARG));
            }
        } else {
            // Launches from MainActivity carry no action and land here, reading the URI string it
            // put under IMAGE_ARG.
            args.putString(MainActivity.IMAGE_ARG, intent.getStringExtra(MainActivity.IMAGE_ARG));
        }
        newCropFragment.setArguments(args);
        // This is a replace with no back stack entry, so pressing back from the crop screen leaves
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newCropFragment, TAG_CROP_FRAGMENT).commit();
    }

    void addFragment(Fragment cropPreviewFragment, Fragment fragment) {
        // Back pops this entry, which removes the preview and shows the hidden fragment again.
        getSupportFragmentManager().beginTransaction().hide(fragment).add(cropPreviewFragment, "preview").addToBackStack("preview").commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_rectangle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // After recreation the fragment manager restores its own fragments, so opening the crop
        // fragment again would create a duplicate.
        if (savedInstanceState == null) {
            openCropFragment();
        }
    }

    public void openPreviewFragment(String file, boolean isCircle, Fragment fragment) {
        CropPreviewFragment cropPreviewFragment = new CropPreviewFragment();
        Bundle args = new Bundle();
        args.putString("file", file);
        // The key is written only when true; an absent key reads back as false from getBoolean.
        if (isCircle) {
            args.putBoolean("isCircle", true);
        }
        cropPreviewFragment.setArguments(args);

        if (intAd != null) {
            // Each call sets a new callback, replacing the previous one; navigation waits until
            // the ad reports it is on screen.
            intAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    intAd = null;
                    addFragment(cropPreviewFragment, fragment);
                }
            });

            intAd.show(CropRectangleActivity.this);
        } else {
            addFragment(cropPreviewFragment, fragment);
        }
    }

    public void replaceFragment(Fragment fragment) {
        if (intAd != null) {
            intAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    intAd = null;
                    // The result fragment replaces the container content and is pushed on the back
                    // stack, so back returns to the previous fragment.
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_open, R.anim.fragment_exit).replace(R.id.fragment_container, fragment, TAG_RESULT_FRAGMENT).addToBackStack(TAG_RESULT_FRAGMENT).commit();
                }
            });

            intAd.show(CropRectangleActivity.this);
        } else {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_open, R.anim.fragment_exit).replace(R.id.fragment_container, fragment, TAG_RESULT_FRAGMENT).addToBackStack(TAG_RESULT_FRAGMENT).commit();
        }
    }

    public void requestAds() {
        // With ads disabled, intAd is never loaded and every ad-gated path runs immediately.
        if (BillingPrefs.Companion.isAdsDisabled(CropRectangleActivity.this)) {
            return;
        }
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            public void onAdLoaded(@NonNull InterstitialAd loadedAd) {
                super.onAdLoaded(loadedAd);
                intAd = loadedAd;
            }
        });
    }

    public void showAds(Function0<Unit> onShowed) {
        if (intAd != null) {
            // Unlike the other two paths, this one waits for dismissal, then runs the caller's
            // action and starts loading the next ad.
            intAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    intAd = null;
                    onShowed.invoke();
                    requestAds();
                }
            });

            intAd.show(CropRectangleActivity.this);
        } else {
            onShowed.invoke();
        }
    }

    public void showInterstitial() {

        // Both a loaded ad and the Util flag are required; otherwise nothing happens.
        if (interstitialAd != null && Util.pokazivatReklamu) {
            interstitialAd.show(CropRectangleActivity.this);
        }
    }
}
