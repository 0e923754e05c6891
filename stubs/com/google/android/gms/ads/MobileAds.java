/* Stand-in for the Google Mobile Ads SDK (not served here): the entry points MainActivity calls. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}

    public static void setAppMuted(boolean muted) {}
}
