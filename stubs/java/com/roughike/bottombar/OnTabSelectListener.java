// Stand-in for the BottomBar library's OnTabSelectListener (no registry serves the library).
package com.roughike.bottombar;

import androidx.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
