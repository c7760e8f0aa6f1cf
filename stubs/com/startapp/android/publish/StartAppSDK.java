/*
 * Stand-in for the StartApp ad SDK, which is an ad service and is not rebuilt here: it keeps the
 * calls that MainSettingActivity makes and shows no ad.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
