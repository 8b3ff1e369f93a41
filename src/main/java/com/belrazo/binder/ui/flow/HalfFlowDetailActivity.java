/*
 * Shows a stack activity as a half-height sheet. The window background is made transparent so the
 * screen beneath shows through, and a tap on the blank area closes the activity. Rotation follows
 * the device.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;

public class HalfFlowDetailActivity extends MXStackActivity {
    private View blankSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        blankSpace = findViewById(R.id.blank_space);
        blankSpace.setVisibility(View.VISIBLE);
        blankSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HalfFlowDetailActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both enter and exit animations means the activity leaves without a
        // transition while it pauses.
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }
}
