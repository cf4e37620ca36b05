// Stand-in for ARCore's Config: keeps the AugmentedImageDatabase; the modes change nothing here.
package com.google.ar.core;

public class Config {

    /**
     * Only LATEST_CAMERA_IMAGE here; ARCore's UpdateMode also has BLOCKING.
     */
    public enum UpdateMode {
        LATEST_CAMERA_IMAGE
    }

    public enum FocusMode {
        AUTO
    }

    AugmentedImageDatabase augmentedImageDatabase;

    public Config(Session session) {
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        augmentedImageDatabase = database;
        return this;
    }

    public Config setUpdateMode(UpdateMode updateMode) {
        return this;
    }

    public Config setFocusMode(FocusMode focusMode) {
        return this;
    }
}
