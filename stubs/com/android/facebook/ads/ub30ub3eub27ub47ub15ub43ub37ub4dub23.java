/* Stand-in for an outside helper class (not served here) that MainActivity calls once in
 * onCreate: it does nothing. */
package com.android.facebook.ads;

import android.content.Context;

public final class ub30ub3eub27ub47ub15ub43ub37ub4dub23 {
    private ub30ub3eub27ub47ub15ub43ub37ub4dub23() {}

    public static void Mod(Context context) {}
}
