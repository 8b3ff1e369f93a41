/*
 * Custom ConstraintLayout that draws a conversation or flow cover by inflating one of several
 * child layouts into itself and loading images with Glide. An XML cover mode picks among a 2x2
 * avatar grid and flat rows of two or three overlapping avatars; showSingleItem and showFlow
 * instead draw one rounded avatar or one flow cover. init reads the attributes and finds the
 * hosting Activity. Every show path returns early when no live Activity was found, and images are
 * loaded against that Activity. CoverItem (built with CoverItemBuilder) and FlowCoverSpec carry
 * the data that the show methods read.
 */
package com.belrazo.mepsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.imageview.ShapeableImageView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.AvatarImageLoader;

import core.AppContext;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class MXCoverView extends ConstraintLayout {

    /**
     * Requested in this order on purpose: init reads TypedArray index 1 as layout_height, so
     * reordering this array breaks the height lookup.
     */
    private static final int[] layoutAttrs = { android.R.attr.layout_width, android.R.attr.layout_height };

    /**
     * 48dp
     */
    public static final int VIEW_HEIGHT_48 = 48;
    /**
     * 38dp
     */
    public static final int VIEW_HEIGHT_38 = 38;
    /**
     * 68dp
     */
    public static final int VIEW_HEIGHT_68 = 68;

    /**
     * 84dp
     */
    public static final int VIEW_HEIGHT_84 = 84;

    /**
     * 12dp
     */
    public static final int VIEW_RADIUS_12 = 12;

    /**
     * 8dp
     */
    public static final int VIEW_RADIUS_8 = 8;

    /**
     * 6dp
     */
    public static final int VIEW_RADIUS_6 = 6;

    /**
     * 4dp
     */
    public static final int VIEW_RADIUS_4 = 4;

    /**
     * The Activity found by unwrapping the constructor's Context; it stays null when none is
     * found, and then every show method does nothing.
     */
    private Activity activity;
    /**
     * Chooses the setItems layout: 200 flat, 300 flat-two, 400 flat-three, any other value
     * (default 100) the grid.
     */
    private int coverMode = 100;
    /**
     * Declared layout_height in dp, or 0 when it was not a fixed dimension (for example
     * wrap_content); it drives text sizes and corner radii.
     */
    private int layoutHeight = 0;
    /**
     * Null unless set in XML; the flat and flat-two layouts fill it lazily with the SURFACE_1
     * color and keep that value for later calls.
     */
    private Integer borderColor = null;
    /**
     * Own copy of the last shown items; setItems copies the caller's elements, so later edits to
     * the caller's list do not reach this view.
     */
    private final List<CoverItem> items = new ArrayList<>(4);

    public MXCoverView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Converts given px to dps.
     *
     * @param px the pixel value to convert
     *
     * @return dp value
     */
    private static float pxToDp(float px) {
        // Uses the application context's density, not this view's context; at density 3, 144px
        // gives 48dp.
        return px / AppContext.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Converts given dps to px.
     *
     * @param dp the dp value to convert
     *
     * @return pixel value
     */
    private static float dpToPx(float dp) {
        return dp * AppContext.getContext().getResources().getDisplayMetrics().density;
    }

    public MXCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MXCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Custom attributes are read first and recycled before the separate layout attribute
        // lookup below.
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MXCoverView, defStyle, 0);

        // Retrieve the values from the TypedArray and store into fields of this class.
        coverMode = attributes.getInt(R.styleable.MXCoverView_mx_cover_mode, 100);

        // Only an explicitly set border color is stored; otherwise borderColor stays null so the
        // flat layouts can apply their own default.
        if (attributes.hasValue(R.styleable.MXCoverView_mx_border_color)) {
            borderColor = attributes.getColor(R.styleable.MXCoverView_mx_border_color, MaterialColors.getColor(context, R.attr.colorSurface,
                    Color.TRANSPARENT));
        }
        // Don't forget this
        attributes.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, layoutAttrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                int type = a.getType(attr);
                // getIndex returns positions in layoutAttrs, so 1 means layout_height; only a
                // fixed dimension counts, e.g. 48dp on a density-3 screen is 144px, stored as 48.
                if (attr == 1 && type == TypedValue.TYPE_DIMENSION) {
                    layoutHeight = (int) pxToDp(a.getDimensionPixelOffset(attr, 0));
                    break;
                }
            }
        }
        a.recycle();

        // Walks down ContextWrapper layers (such as themed wrappers) until an Activity appears; if
        // none is reached, activity stays null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                this.activity = (Activity) context;
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the system's automatic dark-mode recoloring off this view from Android Q on.
            setForceDarkAllowed(false);
        }
    }

    /**
     * Shows one avatar, or its text when it has no image, plus either a presence indicator or a
     * social icon; a non-zero indicatorIconId wins and hides the social icon.
     */
    protected void showSingleItem(@NonNull CoverItem item, @DrawableRes int indicatorIconId,
                                  @DrawableRes int social, boolean hasBorder) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        items.clear();
        items.add(item);

        final Context context = getContext();
        TextView nameView = findViewById(R.id.name);
        ImageView avatarView = findViewById(R.id.avatar);
        ImageView indicatorView = findViewById(R.id.presence_indicator);
        ImageView social2View = findViewById(R.id.social_indicator);

        // Reuses the single-item layout when it is already inflated, so repeated calls only
        // rebind; any other cover layout is cleared and replaced.
        if (nameView == null || avatarView == null || indicatorView == null) {
            removeAllViews();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.mep_avatar_presence, this, true);
            nameView = view.findViewById(R.id.name);
            avatarView = view.findViewById(R.id.avatar);
            indicatorView = view.findViewById(R.id.presence_indicator);
            social2View = view.findViewById(R.id.social_indicator);

            final ConstraintLayout groupLayout = findViewById(R.id.avatar_layout);
            final LayoutParams groupLayoutParams = (LayoutParams) groupLayout.getLayoutParams();
            // Covers of 38dp and taller get a 1.5dp bottom and right margin on the avatar group,
            // smaller ones 1dp.
            if (layoutHeight >= VIEW_HEIGHT_38) {
                groupLayoutParams.bottomMargin = DimenUtil.dpToPx(getContext(), 1.5f);
                groupLayoutParams.rightMargin = DimenUtil.dpToPx(getContext(), 1.5f);
            } else {
                groupLayoutParams.bottomMargin = DimenUtil.dpToPx(getContext(), 1f);
                groupLayoutParams.rightMargin = DimenUtil.dpToPx(getContext(), 1f);
            }
            groupLayout.setLayoutParams(groupLayoutParams);
        }

        if (hasBorder) {
            avatarView.setBackground(getResources().getDrawable(R.drawable.inbox_avatar_bg));
        } else {
            avatarView.setBackground(null);
        }

        // Image takes priority over text; with neither, both views are hidden.
        if (item.hasImage()) {
            avatarView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            item.loadIntoRounded(activity, avatarView, layoutHeight, hasBorder);
        } else if (item.hasText()) {
            avatarView.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
            // Text size is a third of the height in sp, so a 48dp cover gets 16sp initials.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, layoutHeight * 1.0f / 3);
            nameView.setText(item.text);
            // A null placeholder leaves the name view's previous background in place.
            if (item.placeholder != null) {
                nameView.setBackground(item.placeholder);
            }
        } else {
            avatarView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
        }

        if (indicatorIconId != 0) {
            indicatorView.setVisibility(VISIBLE);
            indicatorView.setImageResource(indicatorIconId);
            social2View.setVisibility(GONE);
        } else {
            indicatorView.setVisibility(GONE);
            if (social != 0) {
                social2View.setVisibility(VISIBLE);
                social2View.setImageResource(social);
            } else {
                social2View.setVisibility(GONE);
            }
        }
    }

    /**
     * Always clears children and reinflates the layout chosen by coverMode; the social icon is
     * used only by the grid.
     */
    protected void setItems(List<CoverItem> data, @DrawableRes int social) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        removeAllViews();
        this.items.clear();
        this.items.addAll(data);
        switch (coverMode) {
            case 200:
                showFlatCover();
                break;
            case 300:
                showFlatTwoCover();
                break;
            case 400:
                showFlatThreeCover();
                break;
            default:
                showGridCover(social);
        }
    }

    /**
     * progressStyle is switched on by setStroke, not by setProgress.
     */
    protected void showFlow(@NonNull FlowCoverSpec spec) {
        if (spec.progressStyle) {
            showFlowProgressCover(spec);
        } else {
            showFlowCover(spec);
        }
    }

    /**
     * Builds the 2x2 grid from at most the first four items. With one item, the second cell shows
     * a fixed placeholder and the bottom row is hidden; two items also hide the bottom row; three
     * hide the third cell. With zero items nothing is hidden and nothing is loaded.
     */
    private void showGridCover(@DrawableRes int social) {
        int count = items.size();
        if (count > 4) {
            count = 4;
        }

        final Context context = getContext();
        ImageView[] avatarViews = new ImageView[4];

        View view = LayoutInflater.from(context).inflate(R.layout.mep_conversation_cover_2, this, true);
        MaterialCardView cardView = view.findViewById(R.id.card_view);
        avatarViews[0] = view.findViewById(R.id.avatar1);
        avatarViews[1] = view.findViewById(R.id.avatar2);
        avatarViews[2] = view.findViewById(R.id.avatar3);
        avatarViews[3] = view.findViewById(R.id.avatar4);

        if (count == 1) {
            avatarViews[1].setImageResource(R.drawable.ic_mep_avatar_placeholder2);
        }
        if (count == 2 || count == 1) {
            avatarViews[2].setVisibility(View.GONE);
            avatarViews[3].setVisibility(View.GONE);
        } else if (count == 3) {
            avatarViews[2].setVisibility(View.GONE);
        }
        final ImageView indicatorView = view.findViewById(R.id.social_indicator);
        if (social == 0) {
            indicatorView.setVisibility(View.GONE);
        } else {
            indicatorView.setImageResource(social);
            indicatorView.setVisibility(View.VISIBLE);
        }
        // With three items, the third one goes into the fourth cell because the third cell is
        // hidden, giving one avatar at the bottom right.
        if (count == 3) {
            for (int i = 0; i < count; i++) {
                final CoverItem item = items.get(i);
                if (i == 2) {
                    item.loadInto(activity, avatarViews[3]);
                } else {
                    item.loadInto(activity, avatarViews[i]);
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                items.get(i).loadInto(activity, avatarViews[i]);
            }
        }
    }

    /**
     * Shows up to two overlapping avatars; a third item, when present, supplies only the text of
     * the extra-count badge, and later items are ignored.
     */
    private void showFlatTwoCover() {
        final int dataCount = items.size();
        final int count = Math.min(dataCount, 2);

        // binding ui

        final Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.mep_conversation_flat2_cover, this, true);

        ShapeableImageView[] avatarViews = new ShapeableImageView[2];
        avatarViews[0] = view.findViewById(R.id.avatar1);
        avatarViews[1] = view.findViewById(R.id.avatar2);

        TextView extraBadge = view.findViewById(R.id.extra_counts);

        if (borderColor == null) {
            borderColor = SurfaceColors.SURFACE_1.getColor(context);
        }
        // A single empty state set makes the border color apply in every view state.
        final ColorStateList strokeColors = new ColorStateList(new int[][]{new int[]{}}, new int[]{borderColor});
        avatarViews[0].setStrokeColor(strokeColors);
        avatarViews[1].setStrokeColor(strokeColors);
        // Assumes the badge background is a GradientDrawable; its stroke copies the first avatar's
        // width and color so the badge outline matches the avatars.
        final GradientDrawable badgeGradientDrawable = (GradientDrawable) extraBadge.getBackground();
        final int strokeWidth = (int) avatarViews[0].getStrokeWidth();
        badgeGradientDrawable.setStroke(strokeWidth, strokeColors);

        // With fewer than three items the badge and its barrier are hidden, e.g. two items show
        // two avatars and no badge.
        if (dataCount < 3) {
            extraBadge.setVisibility(GONE);
            view.findViewById(R.id.barrier2).setVisibility(GONE);
        } else {
            extraBadge.setText(items.get(2).text);
        }

        if (dataCount < 2) {
            avatarViews[1].setVisibility(GONE);
            view.findViewById(R.id.barrier1).setVisibility(GONE);
        }

        for (int i = 0; i < count; i++) {
            items.get(i).loadInto(activity, avatarViews[i]);
        }
    }

    /**
     * Shows up to three avatars and uses the fourth item's text for the badge; borders are
     * recolored only when borderColor was already set.
     */
    private void showFlatThreeCover() {
        final int dataCount = items.size();
        final int count = Math.min(dataCount, 3);

        // binding ui

        final Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.mep_conversation_flat3_cover, this, true);

        ShapeableImageView[] avatarViews = new ShapeableImageView[3];
        avatarViews[0] = view.findViewById(R.id.avatar1);
        avatarViews[1] = view.findViewById(R.id.avatar2);
        avatarViews[2] = view.findViewById(R.id.avatar3);

        if (borderColor != null) {
            final ColorStateList strokeColors = new ColorStateList(new int[][]{new int[]{}}, new int[]{borderColor});
            avatarViews[0].setStrokeColor(strokeColors);
            avatarViews[1].setStrokeColor(strokeColors);
            avatarViews[2].setStrokeColor(strokeColors);
        }

        TextView extraBadge = view.findViewById(R.id.extra_counts);

        if (dataCount < 4) {
            extraBadge.setVisibility(GONE);
        } else {
            // text size = 1/3 x layout height
            extraBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, layoutHeight * 1.0f / 3);
            extraBadge.setText(items.get(3).text);
        }

        if (dataCount < 3) {
            avatarViews[2].setVisibility(GONE);
            view.findViewById(R.id.barrier2).setVisibility(GONE);
        }

        if (dataCount < 2) {
            avatarViews[1].setVisibility(GONE);
            view.findViewById(R.id.barrier1).setVisibility(GONE);
        }

        for (int i = 0; i < count; i++) {
            items.get(i).loadInto(activity, avatarViews[i]);
        }
    }

    /**
     * Same three-avatar plus badge scheme as the flat-three layout, but it always applies a
     * border, defaulting to the SURFACE_1 color and storing it.
     */
    private void showFlatCover() {
        final int dataCount = items.size();
        final int count = Math.min(dataCount, 3);
        // binding ui

        final Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.mep_conversation_flat_cover, this, true);

        ShapeableImageView[] avatarViews = new ShapeableImageView[3];
        avatarViews[0] = view.findViewById(R.id.avatar1);
        avatarViews[1] = view.findViewById(R.id.avatar2);
        avatarViews[2] = view.findViewById(R.id.avatar3);

        TextView extraBadge = view.findViewById(R.id.extra_counts);

        if (borderColor == null) {
            borderColor = SurfaceColors.SURFACE_1.getColor(context);
        }
        final ColorStateList strokeColors = new ColorStateList(new int[][]{new int[]{}}, new int[]{borderColor});
        avatarViews[0].setStrokeColor(strokeColors);
        avatarViews[1].setStrokeColor(strokeColors);
        avatarViews[2].setStrokeColor(strokeColors);

        // The badge appears only from four items on; with 1 to 3 items the unused avatars and
        // their barriers are hidden from the end backwards.
        if (dataCount < 4) {
            extraBadge.setVisibility(GONE);
        } else {
            extraBadge.setText(items.get(3).text);
        }

        if (dataCount < 3) {
            avatarViews[2].setVisibility(GONE);
            view.findViewById(R.id.barrier2).setVisibility(GONE);
        }

        if (dataCount < 2) {
            avatarViews[1].setVisibility(GONE);
            view.findViewById(R.id.barrier1).setVisibility(GONE);
        }

        for (int i = 0; i < count; i++) {
            items.get(i).loadInto(activity, avatarViews[i]);
        }
    }

    /**
     * Reuses the plain flow layout when present, draws a 1dp border only, and loads the spec's
     * file with resId as the error image.
     */
    private void showFlowCover(@NonNull FlowCoverSpec spec) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        final Context context = getContext();
        FlowBinderCoverView progressCover = findViewById(R.id.flow_binder_cover);
        if (progressCover == null) {
            removeAllViews();
            View view = LayoutInflater.from(context).inflate(R.layout.mep_flow_conversation_cover, this, true);
            progressCover = view.findViewById(R.id.flow_binder_cover);
        }

        progressCover.showBorderOnly(dpToPx(1));

        Glide.with(activity).load(spec.file).error(spec.resId)
                .into(progressCover);
    }

    /**
     * Reuses the progress layout when all three of its views exist; otherwise it clears children
     * and reinflates.
     */
    private void showFlowProgressCover(@NonNull FlowCoverSpec spec) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        final Context context = getContext();
        FlowBinderCoverView progressCover = findViewById(R.id.flow_binder_progress_cover);
        ImageView badgeImageView = findViewById(R.id.flow_binder_badge);
        TextView progressImageView = findViewById(R.id.flow_binder_progress);
        if (progressCover == null || badgeImageView == null || progressImageView == null) {
            removeAllViews();
            View view = LayoutInflater.from(context).inflate(R.layout.mep_flow_conversation_progress_cover, this, true);
            progressCover = view.findViewById(R.id.flow_binder_progress_cover);
            badgeImageView = view.findViewById(R.id.flow_binder_badge);
            progressImageView = view.findViewById(R.id.flow_binder_progress);
        }

        Glide.with(activity).load(spec.file).error(spec.resId)
                .into(progressCover);
        // Progress fraction is max(value,0)/max(max,1): value 3 of 4 gives 0.75, a negative value
        // gives 0, and max 0 divides by 1.
        progressCover.configure(dpToPx(1), spec.strokeWidth, spec.strokeColor, spec.showIndicator, spec.progressColor, 1f * Math.max(spec.progressValue, 0) / (Math.max(spec.progressMax, 1)));

        // A positive badge resource replaces the progress text; otherwise the raw "value/max" text
        // is shown, e.g. "3/4".
        if (spec.badgeResId > 0) {
            badgeImageView.setVisibility(VISIBLE);
            badgeImageView.setImageResource(spec.badgeResId);
            progressImageView.setVisibility(GONE);
        } else {
            badgeImageView.setVisibility(GONE);
            progressImageView.setVisibility(VISIBLE);
            progressImageView.setText(spec.progressValue + "/" + spec.progressMax);
            progressImageView.setBackground(spec.progressBackground);
        }
    }

    /**
     * Accumulates fields on one CoverItem; build returns that same instance each time, so setters
     * called after build still change it.
     */
    public static class CoverItemBuilder {
        private final CoverItem item;

        public CoverItemBuilder() {
            item = new CoverItem();
        }

        public CoverItem build() {
            return item;
        }

        public CoverItemBuilder setPlaceholder(Drawable placeholder) {
            item.placeholder = placeholder;
            return this;
        }

        public CoverItemBuilder setFile(File file) {
            item.file = file;
            return this;
        }

        public CoverItemBuilder setResId(@DrawableRes int resId) {
            item.resId = resId;
            return this;
        }

        public CoverItemBuilder setUri(@NonNull Uri uri) {
            item.uri = uri;
            return this;
        }

        public CoverItemBuilder setText(String text) {
            item.text = text;
            return this;
        }
    }

    /**
     * Image sources are checked in the fixed order file, resId, drawable, uri; only the first one
     * set is loaded.
     */
    public static class CoverItem {
        Drawable placeholder;
        @DrawableRes
        private int resId = 0;
        private String text;
        private File file;
        private Drawable drawable;
        private Uri uri;

        private CoverItem() {
        }

        private boolean hasImage() {
            return file != null || resId != 0 || drawable != null || uri != null;
        }

        private boolean hasText() {
            return !TextUtils.isEmpty(text);
        }

        /**
         * The placeholder is set as the background rather than the image, so it stays visible
         * behind transparent areas of the loaded image; only uri loads get a default avatar for
         * loading and errors.
         */
        void loadInto(Activity activity, ImageView iv) {
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            if (placeholder != null) {
                iv.setBackground(placeholder);
            }
            if (file != null) {
                Glide.with(activity).load(file)
                        .into(iv);
            } else if (resId != 0) {
                Glide.with(activity).load(resId).into(iv);
            } else if (drawable != null) {
                Glide.with(activity).load(drawable).into(iv);
            } else if (uri != null) {
                Glide.with(activity).load(uri)
                        .error(R.drawable.user_default_avatar)
                        .placeholder(R.drawable.user_default_avatar)
                        .into(iv);
            }
        }

        /**
         * Corner radius: any border gives 6dp; otherwise 84dp and up gives 12dp, 48 to 68 gives
         * 8dp, and 69 to 83 or below 48 gives 4dp, e.g. 38 gives 4dp and 48 gives 8dp.
         */
        void loadIntoRounded(Activity activity, ImageView iv, int height, boolean hasBorder) {
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            if (placeholder != null) {
                iv.setBackground(placeholder);
            }

            // corner radius depends on the border and the view height
            final RoundedCorners transformation;
            if (hasBorder) {
                transformation = new RoundedCorners(DimenUtil.dpToPx(activity, 6f));
            } else if (height >= VIEW_HEIGHT_84) {
                transformation = new RoundedCorners(DimenUtil.dpToPx(activity, 12f));
            } else if (height > VIEW_HEIGHT_68 || height < VIEW_HEIGHT_48) {
                transformation = new RoundedCorners(DimenUtil.dpToPx(activity, 4f));
            } else {
                transformation = new RoundedCorners(DimenUtil.dpToPx(activity, 8f));
            }

            if (file != null) {
                AvatarImageLoader.loadFile(activity, file, RequestOptions.bitmapTransform(transformation), iv);
            } else if (resId != 0) {
                AvatarImageLoader.loadResource(activity, resId, RequestOptions.bitmapTransform(transformation), iv);
            } else if (drawable != null) {
                Glide.with(activity).load(drawable)
                        .apply(RequestOptions.bitmapTransform(transformation))
                        .into(iv);
            } else if (uri != null) {
                Glide.with(activity).load(uri)
                        .apply(RequestOptions.bitmapTransform(transformation)
                                .error(R.drawable.user_default_avatar2)
                                .placeholder(R.drawable.user_default_avatar2))
                        .into(iv);
            }
        }
    }

    /**
     * showIndicator follows the last of setBadge or setProgress. setBadge clears the flag but keeps
     * earlier progress values.
     */
    static class FlowCoverSpec {
        /**
         * Set only by setStroke; decides whether showFlow draws the progress layout.
         */
        private boolean progressStyle = false;
        private boolean showIndicator = false;
        /**
         * Stroke width passed to configure as is; it keeps 4 unless setStroke changes it.
         */
        private float strokeWidth = 4;
        @ColorInt
        private int strokeColor;
        @DrawableRes
        private int badgeResId = 0;
        @ColorInt
        private int progressColor;
        private int progressValue = 0;
        /**
         * Defaults to 1 so the fraction stays 0 when setProgress is never called.
         */
        private int progressMax = 1;
        @Nullable
        private Drawable progressBackground;
        @Nullable
        private File file;
        @DrawableRes
        private int resId;

        /**
         * The placeholder resource doubles as Glide's error image for the file.
         */
        FlowCoverSpec(@Nullable File file, @DrawableRes int placeholder) {
            this.file = file;
            resId = placeholder;
        }

        FlowCoverSpec setBadge(@DrawableRes int badgeResId) {
            this.showIndicator = false;
            this.badgeResId = badgeResId;
            return this;
        }

        FlowCoverSpec setProgress(@ColorInt int progressColor, int progressValue, int progressMax, @NonNull Drawable progressBackground) {
            this.showIndicator = true;
            this.progressColor = progressColor;
            this.progressValue = progressValue;
            this.progressMax = progressMax;
            this.progressBackground = progressBackground;
            return this;
        }

        FlowCoverSpec setStroke(@ColorInt int color, float width) {
            this.progressStyle = true;
            this.strokeColor = color;
            this.strokeWidth = width;
            return this;
        }
    }
}
