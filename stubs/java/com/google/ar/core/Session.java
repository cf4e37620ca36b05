// Stand-in for ARCore's Session: holds the Config that the frames of the ArSceneView stand-in read.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

public class Session {

    Config config;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
    }

    /**
     * Only stores the config, where ARCore checks it and can throw
     * UnsupportedConfigurationException.
     */
    public void configure(Config config) {
        this.config = config;
    }

    public void resume() throws CameraNotAvailableException {
    }

    public void pause() {
    }
}
