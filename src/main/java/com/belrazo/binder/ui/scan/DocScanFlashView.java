/*
 * Flash mode picker: an icon that expands a row of auto, on and off options. Every click goes
 * through updateView. updateView stores the collapsed state and the mode, restyles the icon, the
 * background and the option texts, and notifies the listener only when the mode actually changed.
 * setFlashMode drives the same path from code and keeps the current expansion state.
 */
package com.belrazo.binder.ui.scan;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatImageView;

import com.belrazo.mepsdk.R;

@RequiresApi(21)
public class DocScanFlashView extends FrameLayout {
    /**
     * The click handler only ever passes these three values, and they are what the listener
     * receives.
     */
    private static final int FLASH_MODE_OFF = 0;
    private static final int FLASH_MODE_ON = 1;
    private static final int FLASH_MODE_AUTO = 3;

    private ViewGroup mViewGroup;

    private AppCompatImageView mFlashImageView;

    private ViewGroup mFlashOptionsView;
    private TextView mFlashAutoTextView;
    private TextView mFlashOnTextView;
    private TextView mFlashOffTextView;

    /**
     * The view starts collapsed with auto selected. init does not call updateView, so the look
     * comes from the layout until the first click or setFlashMode.
     */
    private boolean mCollapsed = true;
    private int mMode = FLASH_MODE_AUTO;

    private OnFlashModeChangedListener mOnFlashModeChangedListener;

    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.scan_flash_image == id) {
                // Tapping the icon only toggles the options row and keeps the mode; tapping an
                // option always collapses the row.
                updateView(!mCollapsed, mMode);
            } else if (R.id.scan_flash_auto == id) {
                updateView(true, FLASH_MODE_AUTO);
            } else if (R.id.scan_flash_on == id) {
                updateView(true, FLASH_MODE_ON);
            } else if (R.id.scan_flash_off == id) {
                updateView(true, FLASH_MODE_OFF);
            }
        }
    };

    public DocScanFlashView(@NonNull Context context) {
        super(context);
        init();
    }

    public DocScanFlashView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DocScanFlashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public DocScanFlashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_scan_flash, this);

        mViewGroup = view.findViewById(R.id.scan_flash_group);

        mFlashImageView = view.findViewById(R.id.scan_flash_image);

        mFlashOptionsView = view.findViewById(R.id.scan_flash_options);
        mFlashAutoTextView = view.findViewById(R.id.scan_flash_auto);
        mFlashOnTextView = view.findViewById(R.id.scan_flash_on);
        mFlashOffTextView = view.findViewById(R.id.scan_flash_off);

        mFlashImageView.setOnClickListener(mOnClickListener);
        mFlashAutoTextView.setOnClickListener(mOnClickListener);
        mFlashOnTextView.setOnClickListener(mOnClickListener);
        mFlashOffTextView.setOnClickListener(mOnClickListener);
    }

    private void updateView(boolean collapsed, int mode) {
        mCollapsed = collapsed;

        boolean notify = false;
        // Picking the current mode again, or calling setFlashMode with it, still restyles but does
        // not notify.
        if (mMode != mode) {
            notify = true;
            mMode = mode;
        }

        boolean isAuto = (mMode == FLASH_MODE_AUTO);
        boolean isOn = (mMode == FLASH_MODE_ON);
        boolean isOff = (mMode == FLASH_MODE_OFF);

        // Off uses a dark look: black background, mxGrey60 icon tint and white option text. Auto
        // and on share the white background, mxGrey90 tint and black text.
        int color = getResources().getColor(isOff ? R.color.mxGrey60 : R.color.mxGrey90);
        int gray = getResources().getColor(isOff ? R.color.color_white : R.color.color_black);

        mFlashOptionsView.setVisibility(mCollapsed ? View.GONE : View.VISIBLE);

        mViewGroup.setBackgroundResource(isOff ? R.drawable.doc_scan_black_bg : R.drawable.doc_scan_white_bg);

        // On and off share the plain flash icon and differ only in tint and background; auto has
        // its own icon.
        mFlashImageView.setImageResource(isAuto ? R.drawable.flash_auto : R.drawable.flash);
        // The tint goes onto whatever drawable setImageResource just installed, so it must come
        // after the image change.
        mFlashImageView.getDrawable().setTint(color);

        mFlashAutoTextView.setTextColor(gray);
        mFlashOnTextView.setTextColor(gray);
        mFlashOffTextView.setTextColor(gray);

        // The selected option is shown in bold and the others in the default face.
        mFlashAutoTextView.setTypeface(isAuto ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mFlashOnTextView.setTypeface(isOn ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mFlashOffTextView.setTypeface(isOff ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // The listener runs after the view has been restyled and is skipped if none was set.
        if (notify && mOnFlashModeChangedListener != null) {
            mOnFlashModeChangedListener.onFlashModeSelected(mMode);
        }
    }

    void setFlashMode(int mode) {
        // Keeps the current collapsed state. This call can notify the listener, so if that
        // callback is unwanted, set the mode before attaching the listener.
        updateView(mCollapsed, mode);
    }

    void setOnFlashModeChangedListener(OnFlashModeChangedListener onFlashModeChangedListener) {
        mOnFlashModeChangedListener = onFlashModeChangedListener;
    }

    interface OnFlashModeChangedListener {
        void onFlashModeSelected(int mode);
    }
}
