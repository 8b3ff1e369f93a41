package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.core.R;

public class ActionLayer extends FrameLayout {
    private ProgressBar progressBar;

    public ActionLayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_layer, this);
        progressBar = super.findViewById(R.id.progress);
    }

    public void updateProgress(int progress, int total) {
        progressBar.setMax(total);
        progressBar.setProgress(progress);
    }

    public void hideProgress() {
        progressBar.setVisibility(INVISIBLE);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

}
