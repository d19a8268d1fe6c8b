/*
 * Keeps a SplashScreenActivity reference as a PopupDialogs.PopupListener and declares no listener
 * methods of its own.
 */
package com.qualaro.robin.activity;

import com.qualaro.widget.other.PopupDialogs;

public final class SplashScreenCallback implements PopupDialogs.PopupListener {
    private final SplashScreenActivity activity;

    public SplashScreenCallback(SplashScreenActivity activity) {
        this.activity = activity;
    }

}
