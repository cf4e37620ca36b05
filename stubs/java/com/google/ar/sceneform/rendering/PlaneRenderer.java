// Stand-in for Sceneform's PlaneRenderer: the stand-in draws no planes, so the switch changes nothing.
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {

    public void setEnabled(boolean enabled) {
    }
}
