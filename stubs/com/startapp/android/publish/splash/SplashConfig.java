/*
 * Stand-in for the StartApp ad SDK's splash settings (the SDK is an ad service and is not rebuilt
 * here): it keeps the logo it is given, for a splash that the stand-in never shows.
 */
package com.startapp.android.publish.splash;

public class SplashConfig {

    int logo;

    public SplashConfig setLogo(int logo) {
        this.logo = logo;
        return this;
    }
}
