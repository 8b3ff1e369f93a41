/*
 * Shows a brand logo fetched for a domain, or the brand's display name as text when no logo URL is
 * available. configure stores the size and theme flags, fetches the group data for the domain, and
 * then calls bindLogo. bindLogo picks a logo URL from gravity, theme and dark mode, and loadLogo
 * loads the bitmap with Glide. When the bitmap arrives, the lightTheme and fixedSize values saved
 * by configure decide the padding and the size limits. A failed fetch falls back to the group held
 * by the interactor.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.ui.branding.widget.AdaptionSizeTextView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;

import app.binder.model.Group2;

import app.callback.Callback;


import core.AppContext;

import app.board.SessionManager;


public class MXCompoundedLogoView extends ConstraintLayout {
    private ImageView logoView;
    private AdaptionSizeTextView brandNameView;

    /**
     * Set by configure and read later, when the bitmap arrives, so these fields must be set before
     * any load starts.
     */
    private boolean fixedSize = false;
    private boolean lightTheme = true;
    /**
     * Given in dp and changed in loadLogo's callback; applyLogoStyle converts them to pixels.
     */
    private int widthPadding = 0;
    private int heightPadding = 0;

    public MXCompoundedLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void applyLogoStyle(ImageView imageView) {
        // With cropToPadding on, the bitmap is clipped inside the padding. The padding then shows
        // the logo_view_bg background as a frame around the logo.
        imageView.setCropToPadding(true);
        Context context = imageView.getContext();
        int widthPadding = DimenUtil.dp2px(context, this.widthPadding);
        int heightPadding = DimenUtil.dp2px(context, this.heightPadding);
        imageView.setPadding(widthPadding, heightPadding, widthPadding, heightPadding);
        imageView.setBackgroundResource(R.drawable.logo_view_bg);
        imageView.setAdjustViewBounds(true);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.partial_compounded_logo_view, this);
        logoView = findViewById(R.id.iv_logo);
        brandNameView = findViewById(R.id.tv_brand_name);

        if (Build.VERSION.SDK_INT >= 29) {
            // Stops the system's force-dark mode from recoloring the logo on API 29 and higher.
            logoView.setForceDarkAllowed(false);
        }
    }

    private void loadLogo(final Uri uri) {
        Glide.with(this).asBitmap()
                .load(uri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Both callbacks return false, so Glide goes on with its normal handling.
                        // The target below still gets ready bitmaps, and failures are only
                        // reported to the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // With the light theme, the padding is 16 dp by 10 dp and the framed style
                        // is applied. Otherwise the padding values drop to 0 and applyLogoStyle is
                        // not called.
                        if (lightTheme) {
                            widthPadding = 16;
                            heightPadding = 10;
                            applyLogoStyle(logoView);
                        } else {
                            widthPadding = 0;
                            heightPadding = 0;
                        }
                        // With fixedSize, the bitmap is shown within the 263 by 64 dp limits that
                        // configure set.
                        if(fixedSize) {
                            logoView.setImageBitmap(resource);
                        } else {
                            int width = resource.getWidth();
                            int height = resource.getHeight();
                            // The base limits are 229 by 28 dp, plus the padding on both sides.
                            // With the light theme, that gives 229 + 32 = 261 dp wide and 28 + 20
                            // = 48 dp high; with padding 0 it gives 229 by 28.
                            int maxWidth = DimenUtil.dp2px(getContext(), 229 + widthPadding * 2);
                            int maxHeight = DimenUtil.dp2px(getContext(), 28 + heightPadding * 2);
                            // A bitmap of exactly 453 by 174 pixels gets different limits. With
                            // the light theme these are 151 + 32 = 183 dp wide and 58 + 20 = 78 dp
                            // high.
                            if (width == 453 && height == 174) {
                                maxWidth = DimenUtil.dp2px(getContext(), 151 + widthPadding * 2);
                                maxHeight = DimenUtil.dp2px(getContext(), 58 + heightPadding * 2);
                            }
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) logoView.getLayoutParams();
                            // The height is set to the limit exactly, but the width is only capped
                            // through setMaxWidth.
                            params.height = maxHeight;
                            logoView.setLayoutParams(params);
                            logoView.setMaxWidth(maxWidth);
                            logoView.setImageBitmap(resource);
                        }
                    }
                });
    }

    private void bindLogo(Group2 info, int gravity) {
        String logoUrl = null;
        // Checks the LEFT bits (0x03). Gravity.START is 0x00800003, so it also takes the left-logo
        // branch. CENTER_HORIZONTAL is 0x01, which masks to 0x01 and does not.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            //如果是居左的话，显示mainColorRectangleLogoLeft
            logoUrl = info.getMainColorRectangleLogoLeft();
        } else if(lightTheme) {
            logoUrl = info.getMainColorRectangleLogo();
        } else if(Build.VERSION.SDK_INT >= 29 && UiUtils.isDarkMode(getContext())) {
            logoUrl = info.getMainWhiteRectangleLogo();
            // LightingColorFilter computes each channel as channel × multiply + add. Multiply
            // black (0) plus add white (255) turns every RGB channel to 255 and keeps alpha, so
            // the white logo is drawn fully white.
            logoView.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        } else {
            logoUrl = info.getMainColorRectangleLogo();
        }

        if (!TextUtils.isEmpty(logoUrl)) {
            logoView.setVisibility(VISIBLE);
            brandNameView.setVisibility(GONE);
            // The logo URL from the group is added to the end of the configured provider base URL.
            loadLogo(Uri.parse(AppContext.getInstance().getConfig().getProvider().getBaseUrl() + logoUrl));
        } else {
            logoView.setVisibility(GONE);
            brandNameView.setVisibility(VISIBLE);
            // When no logo URL is available, the brand's display name is shown in place of the
            // logo.
            brandNameView.setText(info.getDisplayName());
        }
    }

    private void setLogoGravity(int gravity) {
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) logoView.getLayoutParams();
            // A bias of 0 pins the logo to the start of its constraints. Other gravities leave the
            // bias as it was, so an earlier left setting stays in place.
            params.horizontalBias = 0;
            logoView.setLayoutParams(params);
        }
    }

    public void configure(final int gravity, boolean fixedSize,  boolean lightTheme, @NonNull String domain) {
        this.fixedSize = fixedSize;
        this.lightTheme = lightTheme;
        if(TextUtils.isEmpty(domain)) {
            domain = MepClientInternal.getBaseDomain2();
        }
        if(fixedSize) {
            // These caps apply only when fixedSize is true. A later configure call with fixedSize
            // false does not remove them.
            logoView.setMaxWidth(DimenUtil.dp2px(getContext(), 263));
            logoView.setMaxHeight(DimenUtil.dp2px(getContext(), 64));
            logoView.setAdjustViewBounds(true);
        }
        setTextGravity(gravity);
        setLogoGravity(gravity);
        // Clears any white filter left from an earlier bind before new data arrives.
        logoView.setColorFilter(null);
        // The fetch result arrives later, by callback, so bindLogo runs after configure has
        // returned.
        SessionManager.getInstance().getGroupInteractor().fetchGroup(domain, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 obj) {
                bindLogo(obj, gravity);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On error, the group already held by the interactor is used. bindLogo reads it
                // without a null check.
                bindLogo(SessionManager.getInstance().getGroupInteractor().getGroup(), gravity);
            }
        });
    }

    private void setTextGravity(int gravity) {
        brandNameView.setGravity(gravity);
    }
}
