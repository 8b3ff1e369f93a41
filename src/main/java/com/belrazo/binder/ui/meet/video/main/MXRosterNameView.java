/*
 * Inflates a themed layout that holds a name label and a role icon. Callers set the text and the
 * icon visibility together, and can tint the label by a video-size level.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import app.branding.BrandingManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * This class can display the roster name and role/icon
 */
public class MXRosterNameView extends LinearLayout {

    private ImageView roleIndicator;
    private TextView nameText;

    public MXRosterNameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating through a wrapper built from the branding theme makes styled attributes in the
        // layout resolve against that theme instead of the view's own context theme.
        int theme = BrandingManager.getInstance().getThemeRes(getContext());
        Context themedContext = new ContextThemeWrapper(getContext(), theme);
        LayoutInflater inflater = LayoutInflater.from(themedContext);
        // Attaches the inflated children to this view, so the lookups below find them.
        inflater.inflate(R.layout.partial_roster_name_view, this);

        roleIndicator = (ImageView) super.findViewById(R.id.iv_role_indicator);
        nameText = (TextView) super.findViewById(R.id.tv_name);
    }


    public void setNameAndRole(String name, boolean isPresenter) {
        nameText.setText(name);
        roleIndicator.setVisibility(isPresenter ? VISIBLE : GONE);
    }

    /**
     * Levels come from MXVideoActiveView.onVideoSizeChanged: 2 turns the label green, 1 turns it
     * white, and any other value, including 0, turns it red.
     */
    public void updateNameColorForVideoSize(int level) {
        Log.d("MXRosterNameView", "updateNameColorForVideoSize: videoSize={}", level);
        if (level == 2) {
            nameText.setTextColor(Color.GREEN);
        } else if (level == 1) {
            nameText.setTextColor(Color.WHITE);
        } else {
            nameText.setTextColor(Color.RED);
        }
    }
}
