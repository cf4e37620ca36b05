// Stand-in for ARCore's AugmentedImage: an image of the database, TRACKING while it is before the
// camera, PAUSED once it has left it. Its centre is the origin of the stand-in's world.
package com.google.ar.core;

public class AugmentedImage {

    private final int index;
    private final String name;
    TrackingState trackingState = TrackingState.PAUSED;

    AugmentedImage(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public Pose getCenterPose() {
        return Pose.makeTranslation(0f, 0f, 0f);
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
