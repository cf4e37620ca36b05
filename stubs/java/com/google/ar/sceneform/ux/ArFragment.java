// Stand-in for Sceneform's ArFragment: a Fragment whose view is an ArSceneView. The activity sets up
// the session and resumes and pauses the view itself.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.sceneform.ArSceneView;

public class ArFragment extends Fragment {

    private final PlaneDiscoveryController planeDiscoveryController = new PlaneDiscoveryController();
    private ArSceneView arSceneView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getArSceneView();
    }

    /** Made on first use, so it is there as soon as the fragment is attached. */
    public ArSceneView getArSceneView() {
        if (arSceneView == null) arSceneView = new ArSceneView(requireContext());
        return arSceneView;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }
}
