/*
 * Shows an ARCore camera view that looks for one exhibitor's marker image. Once that image is
 * tracked, it pins an info card with the exhibitor's name and text beside it and records the scan
 * in Firebase. Callers build the launching Intent with newIntent, and onCreate reads its extras
 * and builds the card node tree. Each onResume checks camera permission, creates and configures
 * the Session on first use, and registers onUpdate as the per-frame listener. The session's image
 * database holds only this exhibitor's bitmap, named by exhibitorKey, and a successful scan write
 * sets RESULT_OK for the caller.
 */
package com.dorvanor.conference.phoenixconvention.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.ServerValue;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class ArActivity extends AppCompatActivity implements Scene.OnUpdateListener{
    public static final String TAG = ArActivity.class.getSimpleName();
    /**
     * Intent extra names; newIntent writes them and onCreate reads them, so both sides must use
     * these same constants.
     */
    private static final String EXTRA_EXHIBITOR_KEY = "exhibitorKey";
    private static final String EXTRA_EXHIBITOR_NAME = "exhibitorName";
    private static final String EXTRA_AR_TEXT = "arText";
    /**
     * Filled once in onCreate and afterwards only read, by loadBitmap.
     */
    private HashMap<String, String> imageKeyPair = new HashMap<>();
    private String exhibitorKey;
    private String exhibitorName;
    private String arText;
    private AnchorNode anchorNode;
    private Node infoNode;
    private ArFragment arFragment;
    private ArSceneView arSceneView;
    private Session session;
    /**
     * Set only right after a new Session is created and cleared after configuring, so
     * configureSession and arSceneView.setupSession run once per session rather than on every
     * resume.
     */
    private boolean shouldConfigureSession = false;
    private Activity mActivity;
    private boolean mUserRequestedInstall = false;
    /**
     * Keeps the Firebase write to at most one per activity instance, even though onUpdate sees the
     * image tracked on many frames.
     */
    private boolean hasDetectedToWriteFirebase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);
        mActivity = this;
        setToolbarTitle();
        initImageKeyPair();
        Bundle extras = getIntent().getExtras();
        // Missing extras fall back to empty strings; an empty exhibitorKey finds no asset in
        // imageKeyPair, so the session is configured without a marker.
        exhibitorKey = extras.getString(EXTRA_EXHIBITOR_KEY, "");
        exhibitorName = extras.getString(EXTRA_EXHIBITOR_NAME, "");
        arText = extras.getString(EXTRA_AR_TEXT, "");
        arFragment = (ArFragment) getSupportFragmentManager().findFragmentById(R.id.ar_fragment);
        arSceneView = arFragment.getArSceneView();
        // Hides the plane-finding hint animation, since this screen anchors to an image rather
        // than to a detected plane.
        arFragment.getPlaneDiscoveryController().hide();
        arSceneView.getPlaneRenderer().setEnabled(true);
        // Builds the card node tree once, before any session exists; onUpdate later only moves
        // anchorNode, and it uses exhibitorName and arText, which must already be read.
        createAnchorNode();
    }

    // Maps exhibitor node keys to the marker image asset used for that exhibitor
    private void initImageKeyPair() {
        imageKeyPair.put("-LtyI3CTLGceXmB7CAKo","AUTOWORX_LOGO.png");
        imageKeyPair.put("-LtyHJKqDPMYBCMGO7U3","FLEET_CARD.png");
        imageKeyPair.put("-LtyGhUvqd1PQ2HlGRIM","FM_CC_HOT.png");
        imageKeyPair.put("-LtyHisuQ-LtY2s3BNvG","FM_CC_ICED.png");
        imageKeyPair.put("-LtyHSGX87qNjtVdOqL3","FM_LOGO.jpg");
        imageKeyPair.put("-LtyGBFRKuSwoXrhq6Ck","KOHI-SAN.png");
        imageKeyPair.put("-LtyGWOp9sFst_7ilFEW","LPG.png");
        imageKeyPair.put("-LtyH-q6DGNuEFQMNqWz","LUBES_ACCELERATE.png");
        imageKeyPair.put("-LtyHtaTXPMn4v_toHEf","LUBES_CYCLOMAX.png");
        imageKeyPair.put("-LtyFKFq-fAUCw1-LL6y","PHOENIX_LOGO.png");
        imageKeyPair.put("-LtyGMkrQabk0zkJjb6D","PTC_CARD.png");
        imageKeyPair.put("-LtyIA_1td-wU9YVVvDn","PULSE_LOGO.png");
        imageKeyPair.put("-LtyH9Oknk-aT70eextz","RCBC_CREDIT_CARD.png");
        imageKeyPair.put("-LtyHa45sjWfpqGEmjyx","RHIAN_R_STICKER.png");
        imageKeyPair.put("-LtyFdwKT1UwRMJLoO8z","SARAH_G_STICKER.png");
    }

    private void setToolbarTitle()
    {
        SystemUtils.setupToolbar(this, false);
        TextView titleLeft = findViewById(R.id.text_toolbar_normal_title);
        TextView titleCenter = findViewById(R.id.text_toolbar_center_title);
        titleCenter.setText("Scan AR");
        titleLeft.setText("");
        TextView done = findViewById(R.id.text_toolbar_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without touching the result, so the caller sees RESULT_OK only if a scan
                // write succeeded earlier.
                finish();
            }
        });
    }

    private void initArSession() {
        PermissionUtil permissionUtil = new PermissionUtil(mActivity,Manifest.permission.CAMERA);
        // When the permission check fails, no session is set up and no update listener is added on
        // this resume.
        if(permissionUtil.isPermissionGranted()) {
            setupSession();
            initSceneView();
        }
    }

    private void initSceneView() {
        arSceneView.getScene().addOnUpdateListener(this);
    }

    private void setupSession()
    {
        if (session == null) {
            try {
                // INSTALLED means a Session can be created now; INSTALL_REQUESTED means ARCore
                // started an install flow, so this returns and the next onResume tries again.
                switch (ArCoreApk.getInstance().requestInstall(mActivity, mUserRequestedInstall)) {
                    case INSTALLED:
                        session = new Session(mActivity);
                        break;
                    case INSTALL_REQUESTED:
                        mUserRequestedInstall = false;
                        return;
                }
            }catch (UnavailableArcoreNotInstalledException e) {
                // These unavailable cases leave session null and fall through to the toast below,
                // while a declined install returns without a message.
                e.printStackTrace();
            } catch (UnavailableApkTooOldException e) {
                e.printStackTrace();
            } catch (UnavailableSdkTooOldException e) {
                e.printStackTrace();
            } catch (UnavailableDeviceNotCompatibleException e) {
                e.printStackTrace();
            } catch (UnavailableUserDeclinedInstallationException e) {
                e.printStackTrace();
                return;
            }
            // ARCore is unavailable, so there is no session to configure or resume
            if (session == null) {
                Toast.makeText(mActivity,"AR is not available on this device",Toast.LENGTH_LONG).show();
                return;
            }
            shouldConfigureSession = true;
        }
        if(shouldConfigureSession)
        {
            configureSession();
            shouldConfigureSession = false;
            // The scene view must receive the session only after configure, so it renders with the
            // image database in place.
            arSceneView.setupSession(session);
        }

        try
        {
            // Runs on every resume, matching the pause calls in onPause.
            session.resume();
            arSceneView.resume();
        }catch (CameraNotAvailableException e) {
            e.printStackTrace();
            Toast.makeText(mActivity,"Camera not available, please try again",Toast.LENGTH_LONG).show();
        }
    }

    private void configureSession()
    {
        Config config = new Config(session);
        // A failed build still applies the rest of the config, so the session runs but has no
        // marker to detect.
        if(!buildDatabase(config)) {
            Toast.makeText(mActivity,"Failed To Configure Session",Toast.LENGTH_SHORT).show();
        }
        // LATEST_CAMERA_IMAGE lets each frame update return the newest camera image without
        // blocking for a new one, which suits the scene view's render loop.
        config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        config.setFocusMode(Config.FocusMode.AUTO);
        session.configure(config);
    }

    /**
     * Alternative to buildDatabase that reads a prebuilt database from the arimages.imgdb asset;
     * it returns false when the asset cannot be read.
     */
    public boolean setupAugmentedImagesDb(Config config) {
        try (InputStream is = mActivity.getAssets().open("arimages.imgdb")) {
            AugmentedImageDatabase augmentedImageDatabase = AugmentedImageDatabase.deserialize(session, is);
            config.setAugmentedImageDatabase(augmentedImageDatabase);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean buildDatabase(Config config) {
        Bitmap bitmap = loadBitmap();
        if (bitmap == null) {return  false;}
        AugmentedImageDatabase augmentedImageDatabase = new AugmentedImageDatabase(session);
        // The image's name is exhibitorKey, so AugmentedImage.getName() in onUpdate reports the
        // exhibitor key. No physical width is given, so ARCore estimates the printed size itself.
        augmentedImageDatabase.addImage(exhibitorKey, bitmap);
        config.setAugmentedImageDatabase(augmentedImageDatabase);
        return true;
    }

    private Bitmap loadBitmap()
    {
        // The asset name comes from imageKeyPair; a key not in the map has no asset name, so no marker.
        String assetName = imageKeyPair.get(exhibitorKey);
        if (assetName == null) {return null;}
        try (InputStream is = mActivity.getAssets().open(assetName)) {
            // decodeStream returns null for data it cannot decode, which buildDatabase treats the
            // same as a missing asset.
            return BitmapFactory.decodeStream(is);
        }catch (IOException er)
        {er.printStackTrace();}
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        initArSession();
    }

    @Override
    public void onPause() {
        super.onPause();
        // session stays null when permission was missing or ARCore was unavailable. Pausing the
        // scene view before the session reverses the order used in setupSession.
        if(session != null)
        {
            arSceneView.pause();
            session.pause();
        }
    }

    @Override
    public void onUpdate(FrameTime frameTime) {
        Frame frame = arSceneView.getArFrame();
        if(frame != null)
        {
            // Only frames with a tracking camera are examined, and getUpdatedTrackables returns
            // just the images whose state changed in this frame.
            if(frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
                Collection<AugmentedImage> augmentedImages = frame.getUpdatedTrackables(AugmentedImage.class);
                for (AugmentedImage image : augmentedImages) {
                    Log.e(TAG,"State: "+image.getTrackingState());
                    // Images reported as paused or stopped are skipped, so the card stays at its
                    // last anchor.
                    if (image.getTrackingState() == TrackingState.TRACKING) {
                        // Every tracked update re-anchors the card to the image's current center
                        // pose, and detaches the previous anchor from the session.
                        Anchor anchor = image.createAnchor(image.getCenterPose());
                        if (anchorNode.getAnchor() != null) {
                            anchorNode.getAnchor().detach();
                        }
                        anchorNode.setAnchor(anchor);
                        arSceneView.getScene().addChild(anchorNode);
                        Log.e(TAG,"AR Image Detected: "+image.getName());
                        // The first tracked update triggers the write; later detections only move
                        // the card.
                        if(!hasDetectedToWriteFirebase) {
                            writeToExhibitorParticipant();
                            hasDetectedToWriteFirebase = true;
                        }
                        arFragment.getPlaneDiscoveryController().hide();
                        arFragment.getPlaneDiscoveryController().setInstructionView(null);
                    }
                }
            }
        }
    }

    private void createAnchorNode() {
        createInfoNode();
        anchorNode = new AnchorNode();
        // The card is a child of the anchor node, so every re-anchor in onUpdate carries the card
        // with it.
        infoNode.setParent(anchorNode);
    }

    private void createInfoNode() {
        infoNode = new Node();
        // Offsets the card 0.18 m along the anchor's x axis, beside the image centre rather than
        // on top of it.
        Pose pose = Pose.makeTranslation(0.18f, 0.0f, 0.0f);
        infoNode.setLocalPosition(new Vector3(pose.tx(), pose.ty(), pose.tz()));
        // A translation-only pose has qx 0 and qw 1, so the components passed here are (0, 90,
        // -90, 1).
        infoNode.setLocalRotation(new Quaternion(pose.qx(), 90.0f, -90.0f, pose.qw()));
        // Shrinks the rendered view to a quarter of its default size in every axis.
        infoNode.setLocalScale(new Vector3(0.25f, 0.25f, 0.25f));
        createRenderable();
    }


    private void createRenderable() {
        // Below API level N no renderable is built, so the anchor still moves but nothing is
        // drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ViewRenderable.builder()
                    .setView(mActivity, R.layout.layout_ar_detected)
                    .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                    .build()
                    .thenAccept(renderable -> {
                        // Runs asynchronously once the layout is inflated; the texts come from the
                        // extras, which onCreate read before calling createAnchorNode.
                        View view = renderable.getView();

                        TextView tvAR_Title = view.findViewById(R.id.tvAR_Title);
                        TextView tvAR_Description = view.findViewById(R.id.tvAR_Description);
                        tvAR_Title.setText(exhibitorName);
                        tvAR_Description.setText(arText);
                        renderable.setShadowCaster(false);

                        infoNode.setRenderable(renderable);
                    })
                    .exceptionally(
                            throwable -> {
                                // A failed build is dropped here, leaving infoNode without a
                                // renderable.
                                return null;
                            });
        }
    }

    private void writeToExhibitorParticipant()
    {
        try {
            // Writes under the event and signed-in user's exhibitor list, at
            // exhibitorKey/scanned_at_timestamp; ServerValue.TIMESTAMP is replaced by the server's
            // clock when the write lands.
            DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child(exhibitorKey).child("scanned_at_timestamp").setValue(ServerValue.TIMESTAMP)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Tells the caller a scan was recorded; without this the activity
                            // finishes with the default cancelled result.
                            setResult(RESULT_OK);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG,"Error on Write",e);
                }
            });
        }catch (DatabaseException er)
        {
            // Catches errors thrown while building the reference or starting the write; errors
            // reported later go to the failure listener instead.
            Log.e(TAG,"Error on Write",er);
        }
    }

    /**
     * The only place that sets the three extras onCreate expects, so launching this activity
     * another way leaves them empty.
     */
    public static Intent newIntent(Context caller, String exhibitorKey, String exhibitorName, String arText) {
        Intent in = new Intent(caller, ArActivity.class);
        in.putExtra(EXTRA_EXHIBITOR_KEY, exhibitorKey);
        in.putExtra(EXTRA_EXHIBITOR_NAME, exhibitorName);
        in.putExtra(EXTRA_AR_TEXT, arText);
        return in;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's home arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
        }

        // Returning false lets the framework handle any other item.
        return false;
    }
}
