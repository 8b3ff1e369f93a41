package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * Round avatar: a picture (file path, url, resource or image bytes), or the user's initials on a
 * background while there is no picture.
 */
public class MXAvatarImageView extends AppCompatImageView {

    private String initials;
    private Drawable initialsBackground;
    private int initialsTextColor = Color.WHITE;
    private int borderWidth;
    private boolean showPresence = true;
    private boolean indicatorVisible = true;
    private boolean touchEnabled = true;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MXAvatarImageView(Context context) {
        this(context, null);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * The picture at the path (file path or url); the initials show while there is none.
     */
    public void setAvatar(String path, String initials) {
        setAvatarPath(path, initials);
    }

    public void setAvatarPath(String path, String initials) {
        this.initials = initials;
        if (TextUtils.isEmpty(path)) {
            Glide.with(this).clear(this);
            setImageDrawable(null);
        } else {
            Glide.with(this).load(path).into(this);
        }
        invalidate();
    }

    public void setAvatarPictureUrl(String url, String initials) {
        setAvatarPath(url, initials);
    }

    public void setAvatarPicture(String path) {
        setAvatarPath(path, initials);
    }

    public void setAvatarPictureResource(int resId) {
        setImageResource(resId);
    }

    public void setAvatarData(byte[] data, String initials) {
        this.initials = initials;
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        setImageBitmap(bitmap);
        invalidate();
    }

    public void showInitials(Drawable background, String initials) {
        this.initialsBackground = background;
        this.initials = initials;
        Glide.with(this).clear(this);
        setImageDrawable(null);
        invalidate();
    }

    public void setInitialsTextColor(int color) {
        this.initialsTextColor = color;
        invalidate();
    }

    public void setBorderWidth(int widthDp) {
        this.borderWidth = (int) (widthDp * getResources().getDisplayMetrics().density);
        invalidate();
    }

    public void setShowPresence(boolean show) {
        this.showPresence = show;
    }

    public void setIndicatorVisible(boolean visible) {
        this.indicatorVisible = visible;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null && !TextUtils.isEmpty(initials)) {
            if (initialsBackground != null) {
                initialsBackground.setBounds(0, 0, getWidth(), getHeight());
                initialsBackground.draw(canvas);
            } else {
                canvas.drawColor(0xFF9E9E9E);
            }
            textPaint.setColor(initialsTextColor);
            textPaint.setTextSize(getHeight() * 0.4f);
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(initials, getWidth() / 2f, y, textPaint);
        } else {
            super.onDraw(canvas);
        }
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            float r = Math.min(getWidth(), getHeight()) / 2f - borderWidth / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, borderPaint);
        }
    }
}
