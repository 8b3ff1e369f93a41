/*
 * Wraps Glide image requests for avatars, page thumbnails and general images shown in ImageViews.
 * Most entry points build RequestOptions (placeholder and error drawables, rounding or circle
 * crop, often with the disk cache off) and start the load on the application context, with
 * cross-fade transitions from one shared factory. Avatar and thumbnail loaders first resolve a
 * path asynchronously through PropertyListener callbacks. They compare a String tag stored under
 * R.id.glide_image_view_tag so that a result is dropped when its view has since been bound to
 * other data. The short methods near the end only fix arguments and forward to the general
 * loaders.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.Group2;
import app.board.SessionManager;
import app.board.helpers.NameUtils;
import app.callback.BrandingSettingsImpl;
import core.AppContext;
import app.core.ModelKeys;
import chat.feed.DecoratedFeed;

import java.io.File;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;

public class AvatarImageLoader {
    /**
     * Tag passed to every Log.e call in this class.
     */
    private static final String LOG_TAG = "y0";

    /**
     * One cross-fade factory shared by every load that adds a transition; with cross-fade enabled,
     * the placeholder fades out while the loaded image fades in, rather than the image being drawn
     * over it.
     */
    private static DrawableCrossFadeFactory requestOptions =
            new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

    /**
     * The request is bound to the given Activity's lifecycle, and its cache key includes the
     * shared signature from createSignature.
     */
    public static void loadResource(Activity context, int resId,
                                    BaseRequestOptions<?> options, ImageView view) {
        Glide.with(context).load(resId).signature(createSignature())
                .apply(options).into(view);
    }

    /**
     * Same as loadResource but for a local file, with the same Activity lifecycle and shared
     * signature.
     */
    public static void loadFile(Activity context, File file,
                                BaseRequestOptions<?> options, ImageView view) {
        Glide.with(context).load(file).signature(createSignature())
                .apply(options).into(view);
    }

    /**
     * 通过Glide加载图片
     *
     * @param url                   图片url
     * @param placeholderResId      加载中图片
     * @param errorResId            加载失败图片
     * @param overrideWidth         指定宽度(比例)
     * @param overrideHeight        指定高度(比例)
     * @param target                目标view
     * @param disableMemCache       是否禁用缓存
     * @param allowOverride         是否允许自定义缩放
     * @param transform             图片处理操作
     * @param imageViewScaleType  缩放类型
     */
    public static void loadImageWithOptions(String url,
                                            int placeholderResId,
                                            int errorResId,
                                            int overrideWidth,
                                            int overrideHeight,
                                            ImageView target,
                                            boolean disableMemCache,
                                            boolean allowOverride,
                                            Transformation<Bitmap> transform,
                                            ImageView.ScaleType imageViewScaleType) {
        // A null target is logged and the load is skipped.
        if (target == null) {
            Log.e(LOG_TAG, "target is null");
            return;
        }
        //noinspection unchecked
        BaseRequestOptions<RequestOptions> options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                .skipMemoryCache(disableMemCache);
        // A resource id of 0 or below means no placeholder; errorResId follows the same rule
        // below.
        if (placeholderResId > 0) {
            options.placeholder(placeholderResId);
        }

        if (errorResId > 0) {
            options.error(errorResId);
        }

        // The override size applies only when allowOverride is set. Otherwise Glide sizes the
        // image from the target view.
        if (allowOverride) {
            options.override(overrideWidth, overrideHeight);
        }


        // CENTER_INSIDE maps to centerInside, CENTER_CROP to centerCrop and FIT_XY to fitCenter;
        // any other scale type, including null, adds nothing here.
        if (imageViewScaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options.centerInside();
        } else if (imageViewScaleType == ImageView.ScaleType.CENTER_CROP) {
            options.centerCrop();
        } else if (imageViewScaleType == ImageView.ScaleType.FIT_XY) {
            options.fitCenter();
        }

        // With no caller transform the image is cropped to a circle. loadImageWithScale,
        // loadImageCenterInside and loadImageDefault all pass null, so every load through them
        // ends up round.
        if (transform != null) {

            options.transform(transform);
        } else {
            options.circleCrop();

        }

        // The request uses the application context, so it is not cleared when an Activity or
        // Fragment showing the target goes away.
        Glide.with(AppContext.getAppContext())
                .load(url)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                .into(target);
    }


    /**
     * An empty url loads the placeholder resource itself instead of a remote path. The same
     * resource is shown while loading and on error, and the result gets 4dp corners converted to
     * pixels by DimenUtil.
     */
    public static void loadAvatar(@NonNull AvatarView target, @DrawableRes int placeholder, @NonNull String url) {
        Glide.with(AppContext.getAppContext())
                .load(TextUtils.isEmpty(url) ? placeholder : url)
                .signature(createSignature())
                .apply(RequestOptions.errorOf(placeholder).placeholder(placeholder)
                        .transform(new RoundedCorners(DimenUtil.dpToPx(AppContext.getAppContext(), 4.0F)))
                )
                .into(target);
    }


    /**
     * With no transform, the options take the l() branch instead of q0; the placeholder resource
     * and the Drawable are used in both branches.
     */
    public static void loadAvatarResource(@NonNull AvatarView target, @NonNull Drawable entity, @DrawableRes int placeholder, Transformation<Bitmap> transform) {
        // Only the resource id is fetched, with disk caching off; the Drawable is the in-progress
        // image. The caller's transform takes the place of the circle crop used in the else
        // branch.
        if (transform != null) {
            Glide.with(AppContext.getAppContext())
                    .load(placeholder)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).transform(transform)
                            .placeholder(entity))
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .into(target);

        } else {
            Glide.with(AppContext.getAppContext())
                    .load(placeholder)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                            .placeholder(entity)
                            .circleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                    .into(target);

        }

    }

    /**
     * An empty url loads the given Drawable directly. The same drawable is also passed as
     * the fallback options below.
     */
    public static void loadAvatarWithDefault(@NonNull AvatarView target, @NonNull Drawable entity, @NonNull String url) {
        // The result always bypasses the memory cache, so each call decodes again. Glide shows the
        // fallback drawable when the model is null.
        Glide.with(AppContext.getAppContext())
                .load(TextUtils.isEmpty(url) ? entity : url)
                .skipMemoryCache(true)
                .apply(RequestOptions.errorOf(entity)
                        .fallback(entity)
                        .transform(new RoundedCorners(DimenUtil.dpToPx(AppContext.getAppContext(), 4.0F)))
                )
                .into(target);
    }

    /**
     * Loads only when the caller has already tagged avatar with the same string built here from
     * feed object id, feed id and the user's updated time. For example, "b1", "f9" and 42 give
     * "b1/f9/42"; a missing or different tag means the view is bound elsewhere and nothing
     * happens.
     */
    public static void loadUserAvatar(DecoratedFeed DecoratedFeeds, BoardUser boardUser, final MXAvatarImageView avatar) {
        if (DecoratedFeeds == null || boardUser == null) {
            return;
        }

        final String avatarTag = String.format("%s/%s/%s",
                DecoratedFeeds.getFeed().getObjectId(), DecoratedFeeds.getFeed().getId(),
                boardUser.getUpdatedTime());
        String viewTag = (String) avatar.getTag(R.id.glide_image_view_tag);
        if (TextUtils.isEmpty(viewTag) || TextUtils.isEmpty(avatarTag)) {
            return;
        }
        if (!TextUtils.equals(viewTag, avatarTag)) {
            return;
        }

        // The path arrives asynchronously, so onCompleted checks the tag again in case the view
        // was rebound meanwhile. Progress and errors are ignored, so on failure the view keeps
        // what it showed.
        UserAvatarUtil.loadAvatarSecondary(boardUser, new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String s, String s1) {
                if (avatar != null && TextUtils.equals(avatarTag, (String) avatar.getTag(R.id.glide_image_view_tag))) {
                    // s1 carries the resolved path; the user's initials are passed along with it.
                    avatar.setAvatarPath(s1, UserNameUtil.getInitialsForUser(boardUser));
                }
            }


            @Override
            public void onProgress(String s, long l, long l1) {

            }

            @Override
            public void onError(String s, int i, String s1) {

            }
        });
    }

    /**
     * Circle-cropped load with only an error drawable; no placeholder is set for the loading
     * phase.
     */
    public static void loadAvatarPlaceholder(@NonNull AvatarView target, @DrawableRes int placeholder, @NonNull String url) {
        Glide.with(AppContext.getAppContext())
                .load(url)
                .apply(RequestOptions.circleCropTransform()
                        .error(placeholder))
                .into(target);
    }

    /**
     * Shows the current group's initials in white on its primary rounded background at once. It
     * then swaps in the branding square logo, but only when the caller has tagged avatar with the
     * group's logo id. The feed and user arguments are only null-checked.
     */
    public static void loadCurrentUserAvatar(DecoratedFeed DecoratedFeeds, BoardUser boardUser, MXAvatarImageView avatar) {
        if (DecoratedFeeds == null || boardUser == null) {
            return;
        }
        final Group2 binderInfo = SessionManager.getInstance().getGroupManager().getCurrentGroup();


        final int color = Color.WHITE;
        if (avatar != null) {
            avatar.setInitialsTextColor(color);
            avatar.showInitials(CoverHelper.createPrimaryRoundedBackground(binderInfo),
                    NameUtils.getNameInitial(binderInfo));
        }

        // The logo id plays the role of the view tag here; an empty value or a mismatch leaves the
        // initials in place.
        final String binderId = binderInfo.getLogoId();
        String viewTag = avatar != null ? (String) avatar.getTag(R.id.glide_image_view_tag) : null;
        if (TextUtils.isEmpty(viewTag) || TextUtils.isEmpty(binderId)) {
            return;
        }
        if (!TextUtils.equals(viewTag, binderId)) {
            return;
        }


        // The callback re-checks the tag before setting the logo path, and it passes no initials.
        new BrandingSettingsImpl().loadMainColorSquareLogo(new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String s, String s1) {
                if (avatar != null && TextUtils.equals(binderId, (String) avatar.getTag(R.id.glide_image_view_tag))) {
                    avatar.setAvatarPath(s1, null);
                }
            }


            @Override
            public void onProgress(String s, long l, long l1) {

            }

            @Override
            public void onError(String s, int i, String s1) {

            }
        });

    }


    /**
     * Unlike the avatar loaders, this method sets the tag itself. A view already tagged with this
     * page's objectId/id/thumbnail string returns early, so binding the same page again does not
     * restart the load.
     */
    public static void loadPageThumbnail(PageEntity pageEntity, ImageView view, int width, int height) {
        if (pageEntity == null || view == null) {
            return;
        }

        final String viewTagValue = String.format("%s/%s/%s",
                pageEntity.getObjectId(), pageEntity.getId(),
                pageEntity.getThumbnail());
        String tag = (String) view.getTag(R.id.glide_image_view_tag);
        // Already bound to this page thumbnail
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(viewTagValue)
                && TextUtils.equals(tag, viewTagValue)) {
            return;
        }

        // The tag is written before any async work. A later bind of a different page overwrites
        // it, and the pending callback then sees the mismatch and skips its load.
        view.setTag(R.id.glide_image_view_tag, viewTagValue);

        Drawable placeholder;
        // Non-negative sizes get a placeholder of that size. loadPageThumbnailDefault passes -1,
        // -1 and so gets a drawable built from the page itself.
        if (width >= 0 && height >= 0) {
            placeholder = PageHelper.createPlaceholder(width, height);
        } else {
            placeholder = PageHelper.createPageDrawable(pageEntity);
        }

        view.setImageDrawable(placeholder);
        // On Android 10 and later in dark mode, force-dark is turned off for this view so the
        // system does not recolor the page image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (UiUtils.isDarkMode(AppContext.getAppContext())) {
                view.setForceDarkAllowed(false);
            }
        }
        EntityBase.PropertyListener thumbnailListener = new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String s, String s1) {
                // When no path came back, the placeholder's paint is set to white; Glide is still
                // asked to load the empty path with that placeholder.
                if (TextUtils.isEmpty(s1) && placeholder != null) {
                    ((ShapeDrawable) placeholder).getPaint().setColor(Color.WHITE);
                }
                if (view != null) {
                    if (TextUtils.equals(viewTagValue, (String) view.getTag(R.id.glide_image_view_tag))) {
                        // The cache key uses the page signature from ModelKeys instead of
                        // createSignature, and disk caching is off.
                        Glide.with(AppContext.getAppContext()).asDrawable().load(s1)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                                        .signature(ModelKeys.createPageSignature(pageEntity))
                                        .placeholder(placeholder).centerInside())
                                .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                                .into(view);

                    }
                }
            }

            @Override
            public void onProgress(String s, long l, long l1) {

            }

            @Override
            public void onError(String s, int i, String s1) {
                // Errors are only logged; the view keeps the placeholder set above.
                Log.e(LOG_TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", i, s1);

            }
        };
        // initThumbnailPath asks the engine only once per page and answers only that first caller: a view bound
        // later to the same page (the grid binds its rows again) takes the path the page already has
        String knownPath = pageEntity.getThumbnailPath();
        // With a known path, onCompleted runs right here on the caller's thread instead of later.
        if (!TextUtils.isEmpty(knownPath)) {
            thumbnailListener.onCompleted(viewTagValue, knownPath);
        } else {
            pageEntity.initThumbnailPath(thumbnailListener);
        }

    }

    /**
     * Sets the placeholder resource at once, then loads the resolved thumbnail center-cropped,
     * with corners of R.dimen.dimen_6 pixels. This method neither checks nor writes the view tag.
     */
    public static void loadPageThumbnailSized(PageEntity pageEntity, ImageView view, int width, int height, int placeholder) {
        if (pageEntity == null || view == null) {
            return;
        }
        view.setImageResource(placeholder);
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)

                .transform(new CenterCrop(), new RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_6)));

        // The override applies only to positive sizes; loadPageThumbnailWithPlaceholder passes -1,
        // -1, so Glide takes the size from the view.
        if (width > 0 && height > 0) {
            options.override(width, height);
        }

        // A placeholder of 0 or below sets no error drawable.
        if (placeholder > 0) {
            options.error(placeholder);
        }

        // options is fully built before the callback captures it, and onCompleted uses it
        // unchanged.
        options.signature(ModelKeys.createPageSignature(pageEntity));


        pageEntity.initThumbnailPath(new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String s, String s1) {
                if (view != null) {
                    Glide.with(AppContext.getAppContext()).asDrawable().load(s1)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions))
                            .into(view);
                }
            }

            @Override
            public void onProgress(String s, long l, long l1) {

            }

            @Override
            public void onError(String s, int i, String s1) {
                Log.e(LOG_TAG, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", i, s1);

            }
        });

    }

    /**
     * Glide rejects loads for a destroyed Activity, so such a context returns early. The request
     * is bound to the view's own lifecycle, and center crop runs before rounding, so roundPx
     * corners are cut from the cropped bitmap.
     */
    public static void loadRoundedImage(String url, ImageView imageView, int roundPx) {
        Context context = imageView.getContext();
        if (context instanceof Activity && ((Activity) context).isDestroyed())
            return;

        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        options.transform(new CenterCrop(), new RoundedCorners(roundPx));
        Glide.with(imageView)
                .load(url)
                .apply(options)
                .into(imageView);

    }

    /**
     * Every call returns an equal key, so all loads that pass it share one signature in their
     * cache keys. Changing the string makes entries cached under the old one stop matching.
     */
    public static Key createSignature() {
        return new ObjectKey("image_v2");
    }

    /**
     * Center-inside load with the memory cache on and the override size applied; since no
     * transform is passed, it ends up circle-cropped.
     */
    public static void loadImageDefault(String url,
                                        int placeholderResId,
                                        int errorResId,
                                        int overrideWidth,
                                        int overrideHeight,
                                        ImageView target) {
        loadImageCenterInside(url, placeholderResId, errorResId, overrideWidth, overrideHeight, target,
                false, true);
    }

    public static void loadImageCenterInside(String url,
                                             int placeholderResId,
                                             int errorResId,
                                             int overrideWidth,
                                             int overrideHeight,
                                             ImageView target,
                                             boolean disableMemCache,
                                             boolean allowOverride) {
        loadImageWithScale(url, placeholderResId, errorResId, overrideWidth, overrideHeight, target,
                disableMemCache, allowOverride, ImageView.ScaleType.CENTER_INSIDE);
    }

    public static void loadImageWithScale(String url,
                                          int placeholderResId,
                                          int errorResId,
                                          int overrideWidth,
                                          int overrideHeight,
                                          ImageView target,
                                          boolean disableMemCache,
                                          boolean allowOverride,
                                          ImageView.ScaleType scaleType) {
        loadImageWithOptions(url, placeholderResId, errorResId, overrideWidth, overrideHeight,
                target, disableMemCache, allowOverride, null, scaleType);
    }

    /**
     * Circle-cropped load of defResId, with entity shown while loading.
     */
    public static void loadAvatarDefault(@NonNull AvatarView target,
                                         @NonNull Drawable entity,
                                         @DrawableRes int defResId) {
        loadAvatarResource(target, entity, defResId, null);
    }

    public static void loadDefaultAvatar(ImageView target, String avatarPath) {
        loadDefaultAvatarWithColors(target, avatarPath, false);
    }

    /**
     * Sized to GridSizes.AVATAR_SIZE, with user_default_avatar as both the loading and the error
     * image; the result is circle-cropped.
     */
    public static void loadDefaultAvatarWithColors(ImageView target, String secondaryAvatarPath, boolean disableMemCache) {
        int defId = R.drawable.user_default_avatar;
        loadImageCenterInside(secondaryAvatarPath, defId, defId, GridSizes.AVATAR_SIZE[0],
                GridSizes.AVATAR_SIZE[1], target, disableMemCache, true);
    }

    /**
     * -1, -1 selects the page-drawable placeholder in loadPageThumbnail.
     */
    public static void loadPageThumbnailDefault(PageEntity pageEntity, ImageView view) {
        loadPageThumbnail(pageEntity, view, -1, -1);
    }

    /**
     * -1, -1 skips the override, so the view decides the size.
     */
    public static void loadPageThumbnailWithPlaceholder(PageEntity pageEntity, ImageView view, int placeholder) {
        loadPageThumbnailSized(pageEntity, view, -1, -1, placeholder);
    }

    /**
     * Same as loadDefaultAvatar, but with user_default_avatar2 and the memory cache always on.
     */
    public static void loadAlternateDefaultAvatar(ImageView target, String avatarPath) {
        int defId = R.drawable.user_default_avatar2;
        loadImageCenterInside(avatarPath, defId, defId, GridSizes.AVATAR_SIZE[0],
                GridSizes.AVATAR_SIZE[1], target, false, true);
    }

    // The loaders above under the name callers use.

    public static void loadImage(String url, ImageView imageView, int roundPx) {
        loadRoundedImage(url, imageView, roundPx);
    }

    public static void loadImage(String url, int placeholderResId, int errorResId, int overrideWidth, int overrideHeight, ImageView target) {
        loadImageDefault(url, placeholderResId, errorResId, overrideWidth, overrideHeight, target);
    }
}
