// Stand-in for Sceneform's Scene: the top of the node tree, whose update listeners ArSceneView
// calls with each frame.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class Scene {

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final List<OnUpdateListener> listeners = new ArrayList<>();
    private final List<Node> children = new ArrayList<>();

    Scene() {
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        listeners.add(listener);
    }

    public void addChild(Node child) {
        if (!children.contains(child)) children.add(child);
    }

    public List<Node> getChildren() {
        return children;
    }

    void update(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(listeners)) listener.onUpdate(frameTime);
    }
}
