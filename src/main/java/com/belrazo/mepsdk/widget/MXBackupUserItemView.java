package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;

import app.deeplink.SessionUtils;

import app.util.UserNameUtil;

/**
 * Row showing one user: avatar, a name or email title, and a subtitle label, with optional add and
 * remove buttons. Title and subtitle colors come from XML attributes or setters, and each button
 * becomes visible only once a click listener is set for it. bind fills in the content from a
 * UserBase.
 */
public class MXBackupUserItemView extends ConstraintLayout {
    private MXCoverView avatarView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView addButton;
    private ImageView removeButton;

    public MXBackupUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        View mView = LayoutInflater.from(context).inflate(R.layout.widget_backup_user_item_layout, this);
        avatarView = mView.findViewById(R.id.coverview_backup_user_info_avatar);
        titleView = mView.findViewById(R.id.tv_backup_user_info_title);
        subtitleView = mView.findViewById(R.id.tv_backup_user_info_subtitle);
        addButton = mView.findViewById(R.id.btn_backup_user_info_add);
        removeButton = mView.findViewById(R.id.iv_backup_user_info_remove);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MXBackupUserItemView, defStyleAttr, 0);
        // A color of 0 is used as "not set", so a fully transparent color given in XML is ignored
        // and the layout's own color is kept.
        int titleColor = a.getColor(R.styleable.MXBackupUserItemView_mx_title_color, 0);
        int subtitleColor = a.getColor(R.styleable.MXBackupUserItemView_mx_subtitle_color, 0);
        a.recycle();
        if(titleColor != 0) {
            titleView.setTextColor(titleColor);
        }
        if(subtitleColor != 0) {
            subtitleView.setTextColor(subtitleColor);
        }
    }

    public void bind(UserBase user, boolean isWorkEmailMode) {
        // isWorkEmailMode is passed only to the cover helper; the title and subtitle do not depend
        // on it.
        CoverHelper.showUserCover(avatarView, user, isWorkEmailMode);
        titleView.setText(UserNameUtil.getNameOrEmail(user));
        subtitleView.setText(SessionUtils.getDisplayLabel(user));
    }

    public void setAddButtonOnClickListener(View.OnClickListener listener) {
        // Setting any listener, including null, makes the button visible. Nothing in this class
        // hides it again.
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(listener);
    }

    public void setRemoveButtonOnClickListener(View.OnClickListener listener) {
        // Works the same way as the add button: passing a listener shows the remove icon for good.
        removeButton.setVisibility(View.VISIBLE);
        removeButton.setOnClickListener(listener);
    }

    public void setSubtitleTextColor(@ColorInt int subtitleTextColor) {
        subtitleView.setTextColor(subtitleTextColor);
    }

    public void setTitleTextColor(@ColorInt int titleTextColor) {
        titleView.setTextColor(titleTextColor);
    }
}
