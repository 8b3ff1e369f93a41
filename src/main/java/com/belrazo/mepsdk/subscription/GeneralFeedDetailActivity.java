/*
 * Shows one general feed item on its own screen. createIntent packs the item as a parcelable extra
 * under "data", and onCreate reads it back. onCreate uses it to set the toolbar title and hands it
 * to GeneralFeedDetailFragment, which goes into the detail_fragment container. On Lollipop and
 * later the window is drawn edge to edge, and applyWindowInsets turns the reported insets into
 * margins.
 */
package com.belrazo.mepsdk.subscription;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.deeplink.EdgeToEdgeKt;
import app.deeplink.ViewMarginUtils;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;

/**
 * To show General Feed card details.
 */
public class GeneralFeedDetailActivity extends BaseActivity2 {

    private MaterialToolbar toolbar;

    public static Intent createIntent(Context context, GeneralFeedData data) {
        final Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK; an
        // Activity context gets the plain intent.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("data", data);
        return intent;
    }

    /**
     * Only the toolbar's top margin and the content's bottom margin take the insets. The other
     * three margins of each view are read back and kept as they were.
     */
    private void applyWindowInsets(View contentView, int topInset, int bottomInset) {
        ViewMarginUtils.applyMargins(toolbar, ViewKt.getMarginLeft(toolbar), topInset, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.applyMargins(contentView, ViewKt.getMarginLeft(contentView), ViewKt.getMarginTop(contentView), ViewKt.getMarginRight(contentView), bottomInset);
    }

    @Override
    protected void onCreate(Bundle localBundle) {
        super.onCreate(localBundle);
        super.setContentView(R.layout.activity_general_feed_detail);

        toolbar = super.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        // Adjust the toolbar and content margins to the window insets
        if (UiUtils.isLollipopOrLater()) {
            final View contentView = findViewById(R.id.detail_fragment);
            EdgeToEdgeKt.enableEdgeToEdge(this, (top, bottom) -> {
                applyWindowInsets(contentView, top, bottom);
            });
        }

        // Without an intent, no title is set and no fragment is added, leaving only the toolbar.
        if (getIntent() == null) {
            return;
        }

        // Null when the extra is missing; the title is then left unchanged, but the fragment below
        // is still created with null data.
        GeneralFeedData data = getIntent().getParcelableExtra("data");
        if (data != null) {
            toolbar.setTitle(data.getName());
        }

        // After a configuration change the fragment manager restores the earlier fragment into
        // this container, so adding only when none is found keeps a second copy from stacking on
        // top.
        if (null == getSupportFragmentManager().findFragmentById(R.id.detail_fragment)) {
            final int containerId = R.id.detail_fragment;
            Fragment fragment = GeneralFeedDetailFragment.newInstance(data);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(containerId, fragment);
            ft.commit();
        }
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

}
