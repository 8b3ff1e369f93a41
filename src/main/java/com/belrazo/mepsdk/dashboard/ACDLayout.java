package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.binder.model.BinderEntity;
import app.board.SessionManager;
import app.callback.Callback;

import core.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ACDLayout extends FrameLayout implements AcdChannelAdapter.OnChannelClickListener {
    public static final String TAG = ACDLayout.class.getSimpleName();

    private View contentView;
    private RecyclerView recyclerView;
    private AcdChannelAdapter adapter;
    private MaterialCardView moreCardView;
    private AppCompatTextView moreCountText;
    private ExUnreadBadgeTextView unreadBadgeView;
    private List<BinderEntity> conversations = new ArrayList<>();
    private final Comparator<BinderEntity> conversationComparator = new Comparator<BinderEntity>() {
        @Override
        public int compare(BinderEntity o1, BinderEntity o2) {
            try {
                return Integer.compare(Integer.valueOf(o1.getOrderNum()), Integer.valueOf(o2.getOrderNum()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    };

    public ACDLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.dashboard_support_layout, this);

        recyclerView = contentView.findViewById(R.id.recyclerView_acd);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        adapter = new AcdChannelAdapter(context);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        moreCardView = contentView.findViewById(R.id.layout_channel_more);
        moreCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DimenUtil.startFragment(context, BinderNavigator.getActivityClass(8), AcdChannelListFragment.class.getName(),
                        null, AcdChannelListFragment.TAG);
            }
        });
        moreCountText = contentView.findViewById(R.id.tv_channel_more_count);
        unreadBadgeView = contentView.findViewById(R.id.tv_channel_unread_count);
    }

    public void setACDData(List<BinderEntity> channels) {
        conversations.clear();
        if (channels != null) {
            conversations.addAll(channels);
            sortConversations();
        }
        refresh();
    }

    public void addConversations(List<BinderEntity> conversations) {
        this.conversations.addAll(conversations);
        sortConversations();
        refresh();
    }

    private void sortConversations() {
        Collections.sort(conversations, conversationComparator);
    }

    public void removeConversations(List<BinderEntity> conversations) {
        this.conversations.removeAll(conversations);
        sortConversations();
        refresh();
    }

    public void refreshConversations(List<BinderEntity> conversations) {
        if (conversations != null) {
            sortConversations();
        }
        refresh();
    }

    private void updateVisibility() {
        if (contentView != null) {
            boolean isPublic = SessionManager.getInstance().getSessionInfo().getOrganization().isOrgPublicBoard();
            contentView.setVisibility(isPublic && conversations.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void refresh() {
        updateVisibility();
        handler.removeCallbacksAndMessages(null);
        boolean isPublic = SessionManager.getInstance().getSessionInfo().getOrganization().isOrgPublicBoard();
        if (isPublic && conversations.size() > 0) {
            handler.sendEmptyMessage(1000);
        } else {
            handler.removeCallbacksAndMessages(null);
        }

        if (conversations.size() > 3) {
            adapter.setChannels(conversations.subList(0, 3));
            adapter.notifyDataSetChanged();
            moreCardView.setVisibility(VISIBLE);
            moreCountText.setText(getResources().getQuantityString(R.plurals.x_more_conversations, conversations.size() - 3, conversations.size() - 3));
            int unreadCount = 0;
            for (int i = 3; i < conversations.size(); i++) {
                UserBinder binder = conversations.get(i).getUserBinder();
                if (binder != null) {
                    unreadCount += binder.getUnreadFeedCount();
                }
            }
            unreadBadgeView.setUnreadCount(unreadCount);
        } else {
            adapter.setChannels(conversations);
            adapter.notifyDataSetChanged();
            moreCardView.setVisibility(GONE);
        }
    }

    @Override
    public void onChannelClick(BinderEntity conversation) {
        MepClientInternal.openLiveChat(conversation, null);
    }

    // Refreshes the ACD count once a minute while channels are shown.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                SessionManager.getInstance().getSessionInfo().getOfficeHourStatus(new app.callback.Callback<Integer>() {
                    @Override
                    public void onCompleted(Integer response) {
                        AppContext.getInstance().getAcdCount().set(response);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
                super.sendEmptyMessageDelayed(1000, 60000);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }
}
