// Stand-in for ARCore's AugmentedImageDatabase: the images to look for, by name, indexed in the
// order they are added. The pictures themselves are not compared: the ArSceneView stand-in is told
// by name which image is before the camera.
package com.google.ar.core;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AugmentedImageDatabase {

    final List<AugmentedImage> images = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    /** Always fails: this stand-in has no reader for ARCore's serialized databases. */
    public static AugmentedImageDatabase deserialize(Session session, InputStream inputStream) throws IOException {
        throw new IOException("The ARCore stand-in cannot read a serialized image database");
    }

    public int addImage(String name, Bitmap bitmap) {
        images.add(new AugmentedImage(images.size(), name));
        return images.size() - 1;
    }
}
