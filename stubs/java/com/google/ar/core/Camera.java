// Stand-in for ARCore's Camera: the stand-in's camera always knows where it is.
package com.google.ar.core;

public class Camera {

    Camera() {
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }
}
