// Stand-in for Sceneform's PlaneDiscoveryController: the hint shown while looking for surfaces;
// the stand-in shows none.
package com.google.ar.sceneform.ux;

import android.view.View;

public class PlaneDiscoveryController {

    PlaneDiscoveryController() {
    }

    public void hide() {
    }

    public void setInstructionView(View view) {
    }
}
