// Stand-in for ARCore's Frame: what the camera sees at one update. The camera always tracks; the
// updated trackables are the database images before the camera, and those that have just left it.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {

    private final Camera camera = new Camera();
    private final List<Object> updatedTrackables = new ArrayList<>();

    /** Stand-in only (the ArSceneView stand-in makes frames): the session's camera with the named image before it, or none for null. */
    public Frame(Session session, String imageBeforeCamera) {
        if (session.config == null || session.config.augmentedImageDatabase == null) return;
        for (AugmentedImage image : session.config.augmentedImageDatabase.images) {
            if (image.getName().equals(imageBeforeCamera)) {
                image.trackingState = TrackingState.TRACKING;
            } else if (image.trackingState == TrackingState.TRACKING) {
                image.trackingState = TrackingState.PAUSED;
            } else {
                continue;
            }
            updatedTrackables.add(image);
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public <T> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        List<T> found = new ArrayList<>();
        for (Object trackable : updatedTrackables) {
            if (filterType.isInstance(trackable)) found.add(filterType.cast(trackable));
        }
        return found;
    }
}
