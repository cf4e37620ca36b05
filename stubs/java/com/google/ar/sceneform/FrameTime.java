// Stand-in for Sceneform's FrameTime: marks one update; the app reads nothing from it.
package com.google.ar.sceneform;

public class FrameTime {

    FrameTime() {
    }
}
