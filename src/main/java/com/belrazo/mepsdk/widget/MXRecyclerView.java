package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of the timeline lists.
 */
public class MXRecyclerView extends RecyclerView {

    public MXRecyclerView(Context context) {
        super(context);
    }

    public MXRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
