// Stand-in for ARCore's Anchor: a fixed pose in the world, TRACKING until it is detached, then
// STOPPED for good.
package com.google.ar.core;

public class Anchor {

    private final Pose pose;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public void detach() {
        trackingState = TrackingState.STOPPED;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }
}
