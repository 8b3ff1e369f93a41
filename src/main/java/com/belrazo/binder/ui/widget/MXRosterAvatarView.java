package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Avatar of a meet participant: the picture at the given uri, or the name's initials.
 */
public class MXRosterAvatarView extends FrameLayout {

    private final ImageView imageView;
    private final TextView initialsView;

    public MXRosterAvatarView(Context context) {
        this(context, null);
    }

    public MXRosterAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initialsView = new TextView(context);
        initialsView.setGravity(Gravity.CENTER);
        addView(initialsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAvatarPicture(String uri, String name) {
        initialsView.setText(initials(name));
        if (TextUtils.isEmpty(uri)) {
            Glide.with(this).clear(imageView);
            imageView.setImageDrawable(null);
            initialsView.setVisibility(VISIBLE);
        } else {
            initialsView.setVisibility(GONE);
            Glide.with(this).load(uri).circleCrop().into(imageView);
        }
    }

    public void setAvatarPictureResource(int resId) {
        initialsView.setVisibility(GONE);
        Glide.with(this).clear(imageView);
        imageView.setImageResource(resId);
    }

    private static String initials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && sb.length() < 2) {
                sb.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return sb.toString();
    }
}
