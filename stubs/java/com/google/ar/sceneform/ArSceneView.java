// Stand-in for Sceneform's ArSceneView, the AR renderer: while resumed it makes a Frame of its
// Session every 33 ms on the main thread and updates its Scene with it. It draws nothing. What is
// before the camera is set by showImageToCamera (stand-in only).
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends FrameLayout {

    private static volatile String imageBeforeCamera;

    /** Stand-in only: puts the image of this name (an AugmentedImageDatabase name) before the camera; null for none, the start. */
    public static void showImageToCamera(String imageName) {
        imageBeforeCamera = imageName;
    }

    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Session session;
    private Frame arFrame;
    private boolean resumed;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            if (session != null) {
                arFrame = new Frame(session, imageBeforeCamera);
                scene.update(new FrameTime());
            }
            handler.postDelayed(this, 33);
        }
    };

    public ArSceneView(Context context) {
        super(context);
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public void resume() throws CameraNotAvailableException {
        if (resumed) return;
        resumed = true;
        handler.post(update);
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(update);
    }

    /** The frame of the last update; null before the first. */
    public Frame getArFrame() {
        return arFrame;
    }

    public Scene getScene() {
        return scene;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }
}
