/*
 * Drives a chat status banner made of an indicator icon, status and time texts, a resend button
 * and a progress bar, all found in a supplied view. bind must run first: it stores the
 * ChatStatusViewModel and listener, looks up the child views, and observes the model's status
 * LiveData so every change calls refresh. refresh picks texts and colours from getStatus values 10
 * and 20 or from the sending flag. updateResendState then sets button and progress visibility from
 * the LiveData value. setStatus and setSendingProgress write that LiveData, which triggers refresh
 * through the observer.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import app.util.DateUtil;

import com.belrazo.mepsdk.R;

public class MessageStatusView {

    private Context context;
    private ChatStatusViewModel viewModel;
    private TextView statusText;
    private TextView sendTimeText;
    private ImageView indicatorView;
    public Button resendButton;
    private ProgressBar progressBar;
    private MessageStatusListener listener;
    /**
     * Compared only against 10, in refresh, where it switches the status-20 texts between leaving
     * a conversation and unfollowing an account.
     */
    private int chatType = 0;


    private void updateResendState() {
        // The LiveData Integer is unboxed here, so it must already hold a value;
        // ChatStatusViewModel.setEntity always seeds it with 0.
        int sendState = viewModel != null ? viewModel.getStatusLiveData().getValue() : 0;
        // 100 while sending, 200 once the invite or request was sent
        switch (sendState) {
            // State 0 shows an enabled button that keeps the label refresh has just chosen.
            case 0:
                resendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                resendButton.setEnabled(true);
                break;
            case 100:
                resendButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            // In state 200 the button stays visible but disabled, and its label overrides whatever
            // text refresh set just before.
            case 200:
                resendButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                resendButton.setEnabled(false);
                resendButton.setText(viewModel.isSending() ? context.getString(R.string.Request_Sent) : context.getString(R.string.Invite_Sent));
                break;
            default:
                break;
        }
    }

    public void bind(Activity activity, ChatStatusViewModel viewModel, View view,
                     int chatType, MessageStatusListener listener) {
        this.context = activity;
        this.viewModel = viewModel;
        this.listener = listener;
        this.chatType = chatType;
        indicatorView = view.findViewById(R.id.iv_indicator);
        statusText = view.findViewById(R.id.tv_status);
        sendTimeText = view.findViewById(R.id.tv_send_time);
        resendButton = view.findViewById(R.id.tv_resend);
        progressBar = view.findViewById(R.id.progressBar);
        // The listener is read at click time, so a later bind with a different listener takes
        // effect on the next click.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MessageStatusView.this.listener != null) {
                    // Resend is chosen only when the sending flag is set and the status is not 20.
                    // For example, status 10 with sending false goes to onInviteClick, and status
                    // 20 always goes to onInviteClick.
                    if (MessageStatusView.this.viewModel.isSending() && MessageStatusView.this.viewModel.getStatus() != 20) {
                        MessageStatusView.this.listener.onResendClick(v);
                    } else {
                        MessageStatusView.this.listener.onInviteClick(v);
                    }
                }
            }
        });
        // The cast requires the activity to be a LifecycleOwner. LiveData removes this observer
        // when that lifecycle is destroyed, and it delivers the current value once the lifecycle
        // is active, so refresh runs soon after binding.
        viewModel.getStatusLiveData().observe((LifecycleOwner) activity, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer status) {
                refresh();
            }
        });
    }


    /**
     * Writes into the shared model's LiveData, so every view observing the same model refreshes,
     * not only this one.
     */
    public void setStatus(int status) {
        if (viewModel != null) {
            viewModel.getStatusLiveData().setValue(status);
        }
    }

    /**
     * The value 100 makes updateResendState hide the button behind the progress bar.
     */
    public void setSendingProgress() {
        if (viewModel != null) {
            viewModel.getStatusLiveData().setValue(100);
        }
    }

    /**
     * Updates the indicator, texts and buttons from the view model's status.
     */
    public void refresh() {
        // Does nothing before bind, since no view model has been stored yet.
        if (viewModel == null) {
            return;
        }
        // getStatus is 10 either when the owner member of a video-chat binder reports status2 10
        // or when the channel status is 10.
        if (viewModel.getStatus() == 10) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_pending_client_warn));
            }
            if (statusText != null) {
                statusText.setText(context.getString(R.string.Waiting_for_Client_to_Join));
            }
            if (sendTimeText != null) {
                // The time comes from the binder's client last-update time and is 0 when the model
                // has no entity.
                String lastSent = DateUtil.formatRelativeDate(viewModel.getLastSentTime(), false, false);
                sendTimeText.setText(context.getString(R.string.Last_invitation_sent, lastSent));
            }
            if (resendButton != null) {
                resendButton.setVisibility(View.VISIBLE);
                resendButton.setText(context.getString(R.string.Resend_Invite));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else if (viewModel.getStatus() == 20) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_unfollow_client_warn));
            }
            if (statusText != null) {
                if (chatType != 10) {
                    statusText.setText(context.getString(R.string.Client_Left_Conversation));
                } else {
                    statusText.setText(context.getString(R.string.Client_Unfollowed_Account));
                }
            }
            if (sendTimeText != null) {
                if (chatType != 10) {
                    sendTimeText.setText(context.getString(R.string.To_reactivate_send_an_invitation_with_a_link_to_join_the_conversation_again));
                } else {
                    sendTimeText.setText(context.getString(R.string.asking_follow_account));
                }
            }
            if (resendButton != null) {
                resendButton.setVisibility(View.VISIBLE);
                resendButton.setText(context.getString(R.string.Send_Invite));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else if (viewModel.isSending()) {
            // Reached only for statuses other than 10 and 20. When sending is also false, no
            // branch changes anything and only updateResendState applies.
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_pending_client_warn));
            }
            if (statusText != null) {
                statusText.setText(context.getString(R.string.Conversation_Timed_Out));
            }
            if (sendTimeText != null) {
                sendTimeText.setText(context.getString(R.string.Ask_the_client_to_send_a_message_to_reactivate_this_conversation));
            }
            if (resendButton != null) {
                resendButton.setVisibility(View.VISIBLE);
                resendButton.setText(context.getString(R.string.Send_Request));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        // Runs after the status branches so the LiveData state wins: in 100 the progress bar
        // replaces the button, and in 200 the label is overwritten, whatever getStatus chose.
        updateResendState();
    }

    public interface MessageStatusListener {

        void onInviteClick(View view);

        void onResendClick(View view);

    }
}
