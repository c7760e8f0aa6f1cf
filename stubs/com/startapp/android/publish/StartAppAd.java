/*
 * Stand-in for the StartApp ad SDK, which is an ad service and is not rebuilt here: the splash it
 * would show over the starting activity is left out, so no ad is shown.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd {

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig splashConfig) {
    }
}
