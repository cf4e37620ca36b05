package com.dorvanor.conference.phoenixconvention.themed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

/**
 * A row that takes the event's colours. updateUIElements is called on each bind; a row overrides
 * it to paint its own views with the event's colours.
 */
public class ThemedViewHolder extends RecyclerView.ViewHolder {

    private final ThemeUtil mThemeUtil;

    public ThemedViewHolder(@NonNull View itemView, ThemeUtil themeUtil) {
        super(itemView);
        mThemeUtil = themeUtil;
    }

    public void updateUIElements() {
    }
}
