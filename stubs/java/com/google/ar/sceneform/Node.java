// Stand-in for Sceneform's Node: a plain holder of its place in the tree, its local position,
// rotation and scale, and its renderable.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;

import java.util.ArrayList;
import java.util.List;

public class Node {

    private final List<Node> children = new ArrayList<>();
    private Node parent;
    private Vector3 localPosition;
    private Quaternion localRotation;
    private Vector3 localScale;
    private ViewRenderable renderable;

    /**
     * Takes only a Node, so a node added to the Scene has no parent here; Sceneform's setParent
     * also accepts the Scene itself.
     */
    public void setParent(Node parent) {
        if (this.parent != null) this.parent.children.remove(this);
        this.parent = parent;
        if (parent != null) parent.children.add(this);
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = position;
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation;
    }

    public void setLocalScale(Vector3 scale) {
        localScale = scale;
    }

    public void setRenderable(ViewRenderable renderable) {
        this.renderable = renderable;
    }

    public ViewRenderable getRenderable() {
        return renderable;
    }
}
