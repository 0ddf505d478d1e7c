/*
 * Stand-in for Fabric's crash-reporting SDK, which is not to be had: it takes the kits and does
 * nothing with them.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
