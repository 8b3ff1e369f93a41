/*
 * Fills one portal row: the display name as the title and the org domain as the subtitle. A
 * colored badge shows the name's initial, and it is replaced by the logo once Glide loads the
 * image. The badge color comes from the portal's branding and falls back to the app's primary
 * color.
 */
package com.belrazo.mepwl.login;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;

import app.binder.model.Group2;

import resource.PlaceholderResources;

import com.bumptech.glide.request.RequestOptions;

import core.AppContext;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

public class PortalViewHolder extends RecyclerView.ViewHolder {
    private ImageView logoView;
    private TextView initialsView;
    private TextView subtitleView;
    private TextView titleView;

    PortalViewHolder(@NonNull View view) {
        super(view);
        titleView = view.findViewById(R.id.tv_title);
        subtitleView = view.findViewById(R.id.tv_subtitle);
        initialsView = view.findViewById(R.id.tv_initials);
        logoView = view.findViewById(R.id.iv_logo);
    }

    private Drawable buildInitialsBackground(Group2 portal) {
        boolean isDark = UiUtils.isDarkMode(AppContext.getContext());
        int color = isDark ? portal.getBrandingColorDark() : portal.getBrandingColor();
        // In dark mode, a dark branding color of 0 is treated as missing and the light one is used
        // instead. For example, dark 0 with a light color set gives the light color.
        if (isDark && (color == 0)) {
            color = portal.getBrandingColor();
        }
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // If the chosen color is still 0, the app's primary color is used. Corners are rounded by
        // 6 dp.
        background.setColor(color != 0 ? color : AppContext.getColor(R.color.mxColorPrimary));
        background.setCornerRadius(DimenUtil.dpToPx(MepClientInternal.getApplication(), 6.0F));
        return background;
    }

    private String getInitials(Group2 portal) {
        // A name that is empty or only whitespace gives an empty initial. Otherwise the result is
        // the first character after trimming, upper-cased, so "  acme" gives "A".
        if (!TextUtils.isEmpty(portal.getDisplayName()) && portal.getDisplayName().trim().length() > 0) {
            return portal.getDisplayName().trim().substring(0, 1).toUpperCase();
        }
        return "";
    }

    void bind(Group2 portal) {
        titleView.setText(portal.getDisplayName());
        String subtitle = portal.getOrgDomain();
        subtitleView.setText(subtitle);
        // Each bind resets the row to the initials badge with the logo hidden, because the logo is
        // shown only after a load succeeds.
        logoView.setVisibility(View.INVISIBLE);
        initialsView.setVisibility(View.VISIBLE);
        Drawable background = buildInitialsBackground(portal);
        initialsView.setBackground(background);
        String initials = getInitials(portal);
        initialsView.setText(initials);
        String logoUrl = portal.getOrgUrl();
        // Only onResourceReady changes the views. With an empty URL, or when no image arrives, the
        // initials badge stays shown.
        if (!TextUtils.isEmpty(logoUrl)) {
            RequestOptions options = new RequestOptions().placeholder(PlaceholderResources.DEFAULT_PLACEHOLDER);
            Glide.with(itemView.getContext()).load(logoUrl).apply(options).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    initialsView.setVisibility(View.GONE);
                    logoView.setImageDrawable(resource);
                    logoView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
    }
}
