/*
 * Plays slide transitions between activities by passing an enter animation and an exit animation
 * to overridePendingTransition, with no_change on the side that should stay still.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.phoenixconvention.R;

public class AnimationUtil {

    /**
     * Call right after startActivity or finish; the first resource animates the incoming activity,
     * the second the outgoing one.
     */
    public static void slideToRightTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.no_change, R.anim.slide_right);
    }

    public static void slideToLeftTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.slide_left, R.anim.no_change);
    }

    public static void slideToTopTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_change);
    }

    public static void slideToBottomTransition(AppCompatActivity activity){
        activity.overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }
}
