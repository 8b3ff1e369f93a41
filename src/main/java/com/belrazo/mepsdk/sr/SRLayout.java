package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.callback.ProfileInteractorImpl;
import app.util.SharedPrefsUtils;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SRLayout extends FrameLayout implements View.OnClickListener {


    private TextView unopenAnnot;
    private ExUnreadBadgeTextView unreadCount;
    private ConstraintLayout startTipsLayout;
    private ConstraintLayout assignedTooltipsLayout;
    private ImageView getStartedIcon;
    private MaterialButton gotItButton;
    private List<UserBinder> binders= new ArrayList<>();

    public SRLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dashboard_service_request, this);
        unopenAnnot = view.findViewById(R.id.tv_sr_open_count);
        unreadCount = view.findViewById(R.id.tv_unread_count);
        view.findViewById(R.id.sr_channel_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(SRListActivity.newIntent(context));
            }
        });
        startTipsLayout = view.findViewById(R.id.start_tips);
        getStartedIcon = view.findViewById(R.id.iv_get_started);
        getStartedIcon.setOnClickListener(this);
        assignedTooltipsLayout =view.findViewById(R.id.assigned_tooltips);
        gotItButton = view.findViewById(R.id.tooltip_got_it);
        gotItButton.setOnClickListener(this);
    }



    private void updateUnreadCount() {
        int unread = 0;
        for(UserBinder userBinder:binders) {
            unread += userBinder.getUnreadFeedCount();
        }
        unreadCount.setUnreadCount(unread);
        unreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    public void removeBinders(Collection<UserBinder> binders) {
        this.binders.removeAll(binders);
        updateUnreadCount();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_get_started) {
            if(startTipsLayout != null) {
                startTipsLayout.setVisibility(GONE);
                SharedPrefsUtils.put(getContext(),ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos()+"NO_RELATION_TIP_FLAG",Boolean.FALSE);
            }
        } else if(v.getId() == R.id.tooltip_got_it) {
            if(assignedTooltipsLayout!= null) {
                assignedTooltipsLayout.setVisibility(GONE);
            }
        }
    }

    public void setSRBinders(List<UserBinder> binders) {
        this.binders.clear();
        this.binders.addAll(binders);
        updateUnreadCount();
    }

    public void setShowGetStartTips(boolean show) {
        if(startTipsLayout != null) {
            boolean isShowTips = (boolean) SharedPrefsUtils.get(getContext(),ProfileInteractorImpl.getInstance().getBinderInfo().getTotalOpenTodos()+"NO_RELATION_TIP_FLAG",Boolean.TRUE)
            && show;
            startTipsLayout.setVisibility(isShowTips ? View.VISIBLE : View.GONE);
        }
    }

    public void onBindersChanged(Collection<UserBinder> binders) {
        updateUnreadCount();
    }

}
