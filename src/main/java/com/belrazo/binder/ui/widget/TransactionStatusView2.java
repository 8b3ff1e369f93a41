/*
 * A status label that inflates a layout with one text view and recolors the fill of its
 * GradientDrawable background per status. setStatus picks the fill by matching the status style
 * case-insensitively and hides the view for null, while showCanceled and showExpired apply fixed
 * looks. Text is white except for the info and expired looks, which use the theme's
 * colorOnSurface.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.mepsdk.R;

public class TransactionStatusView2 extends LinearLayout {
    private TextView statusText;

    public TransactionStatusView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this view puts the inflated children inside it, which is what lets
        // tv_status be found next.
        LayoutInflater.from(context).inflate(R.layout.layout_transaction_status_2, this, true);
        statusText = (TextView) super.findViewById(R.id.tv_status);
        setBackgroundResource(R.drawable.bg_transaction_display_status);
        // mutate gives this view its own drawable state, so setColor does not recolor other views
        // using the same background resource.
        getBackground().mutate();
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void showCanceled() {
        // The background resource must be a shape drawable, or this cast throws
        // ClassCastException.
        GradientDrawable bg = (GradientDrawable) getBackground();
        int bgColor = ContextCompat.getColor(getContext(), R.color.transaction_rejected_border);
        bg.setColor(bgColor);
        // Visibility is not touched here, so a view hidden by setStatus(null) stays hidden.
        statusText.setTextColor(getResources().getColor(R.color.white));
        statusText.setText(getResources().getString(R.string.CANCELED));
    }

    public void showExpired() {
        GradientDrawable bg = (GradientDrawable) getBackground();
        int bgColor = ContextCompat.getColor(getContext(), R.color.transaction_expired_border);
        bg.setColor(bgColor);
        int textColor = MaterialColors.getColor(statusText, R.attr.colorOnSurface);
        statusText.setTextColor(textColor);
        statusText.setText(getResources().getString(R.string.Expired));
    }

    /**
     * Set the status information.
     *
     * @param status the status to display, or null to hide this view
     */
    public void setStatus(BinderTransaction.DisplayStatus status) {
        if (null != status) {
            super.setVisibility(View.VISIBLE);
            // Reset first so a view reused after an info status does not keep colorOnSurface.
            statusText.setTextColor(getResources().getColor(R.color.white));
            GradientDrawable bg = (GradientDrawable) getBackground();
            // An unknown style keeps whatever fill the background already had, with white text.
            if ("success".equalsIgnoreCase(status.style)) {
                int bgColor = ContextCompat.getColor(getContext(), R.color.transaction_approved_border);
                bg.setColor(bgColor);
            } else if ("danger".equalsIgnoreCase(status.style)) {
                int bgColor = ContextCompat.getColor(getContext(), R.color.transaction_rejected_border);
                bg.setColor(bgColor);
            } else if ("info".equalsIgnoreCase(status.style)) {
                int bgColor = ContextCompat.getColor(getContext(), R.color.transaction_info_border);
                bg.setColor(bgColor);
                int textColor = MaterialColors.getColor(statusText, R.attr.colorOnSurface);
                statusText.setTextColor(textColor);
            } else if ("warning".equalsIgnoreCase(status.style)) {
                int bgColor = ContextCompat.getColor(getContext(), R.color.transaction_pending_border);
                bg.setColor(bgColor);
            } else if ("expired".equalsIgnoreCase(status.style)) {
                int bgColor = ContextCompat.getColor(getContext(), R.color.transaction_expired_border);
                bg.setColor(bgColor);
            }
            // The text is shown for every non-null status, matched style or not.
            statusText.setText(status.text);
        } else {
            super.setVisibility(View.GONE);
        }
    }
}
