/*
 * Drives the ACD status banner of a chat screen. attach binds the banner's views and click
 * handlers, and each updateStatus call maps the routing entity's ACD status number to one
 * transitTo method. That method rewrites the icon, tint, texts and button visibility. Buttons
 * never edit the entity; they ask the AcdActionListener to set a new status or start the bot chat.
 * Flags shared between clicks and later updates are requestPending, chatStarted and two 500 ms
 * click locks. A main-thread handler polls office-hour status every 5 seconds from attach until
 * release.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.util.ContactLookup;
import core.AppContext;
import app.binder.model.BinderEntity;
import app.binder.todo.LeaveMessageFragment;
import app.board.SessionManager;

public class AcdStatusController {
    private static final String TAG = "a";
    private Activity activity;
    private Binder2 routingEntity;
    private ImageView statusIcon;
    private TextView statusMessage;
    private TextView statusContent;
    private MaterialButton primaryButton;
    private MaterialButton secondaryButton;
    private MaterialButton waitForAgentButton;
    private MaterialButton cancelButton;
    private MaterialButton viewOfficeHoursButton;
    private MaterialButton startButton;
    /**
     * Receives every status change the banner's buttons request; null-checked before each use.
     */
    private AcdActionListener listener;
    /**
     * Set from outside through setRequestPending and read only by transitToCloseTimeout; the
     * opened, open-timeout, bot-in-progress and connected views clear it.
     */
    private boolean requestPending;
    /**
     * Click lock for the start button, cleared by a handler runnable 500 ms after each accepted
     * tap.
     */
    private boolean startInProgress;
    /**
     * Click lock for primaryClickListener, cleared 500 ms after each accepted tap.
     */
    private boolean actionInProgress;
    /**
     * True once startAcd succeeds; while true, the office-closed and close-timeout views stop
     * redirecting to the bot offer. A primary click or attach resets it.
     */
    private boolean chatStarted;

    // Refreshes the count every 5 seconds until released
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                SessionManager.getInstance().getSessionInfo().getOfficeHourStatus(new app.callback.Callback<Integer>() {
                    @Override
                    public void onCompleted(Integer status) {
                        // Publishes the returned status into the shared app state count.
                        AppContext.getState().getCount().set(status);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });

                super.sendEmptyMessageDelayed(100, 5000);
            }
        }
    };
    /**
     * Status seen by the previous updateStatus call, used only in its log line.
     */
    private long lastStatus = 0;
    /**
     * Construction time, giving transitToCloseTimeout a one-second grace period.
     */
    private long openedTime = System.currentTimeMillis();

    /**
     * Closed-office view with the wait-for-agent and office-hours buttons. When no chat has
     * started and the routing contact has a bot, it shows the bot offer instead.
     */
    private void transitToOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        if (!chatStarted && isChatBotEnabled()) {
            transitToBotAvailable();
            return;
        }

        Drawable background = statusIcon.getBackground();

        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        viewOfficeHoursButton.setText(R.string.View_Office_Hours);
        viewOfficeHoursButton.setVisibility(View.VISIBLE);
        statusMessage.setText(R.string.currently_closed_try_again);
        statusIcon.setImageResource(R.drawable.ic_office_hour_clock);
        statusIcon.clearColorFilter();
        // A LightingColorFilter with multiply 0xFF000000 zeroes the background's RGB channels, so
        // the result takes the add colour while keeping the drawable's shape; updateStatus sets
        // its alpha afterwards.
        background.setColorFilter(new LightingColorFilter(0xFF000000, Color.parseColor("#1f767680")));

        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
    }

    /**
     * View for status 12: details text plus the cancel button, which requests status 40; no
     * primary button.
     */
    private void transitToOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.VISIBLE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_open);
        statusIcon.clearColorFilter();
        // Zeroed RGB plus added yellow gives a flat yellow circle behind the icon.
        background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                .getColor(R.color.mxDarkYellow)));
        statusMessage.setText(R.string.An_agent_will_respond_when_one_is_available);
        statusContent.setText(R.string.Please_send_any_additional_details_you_think_will_help_the_agent_in_completing_your_request);
        startButton.setVisibility(View.GONE);
    }

    /**
     * View for status 10, with a Cancel primary button that requests status 40 through
     * primaryClickListener.
     */
    private void transitToOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_open);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                .getColor(R.color.mxDarkYellow)));
        statusMessage.setText(R.string.Connecting_you_with_our_live_support);

        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(R.string.Cancel);
        // Reattached because transitToUnableToConnect replaces the primary button's listener.
        primaryButton.setOnClickListener(primaryClickListener);
        startButton.setVisibility(View.GONE);
    }

    /**
     * Looks up the contact for the routing channel; false when no contact is found. Needs
     * routingEntity to be set.
     */
    private boolean isChatBotEnabled() {
        BinderEntity entity = ContactLookup.findContactById(routingEntity.getRoutingChannel());
        if (entity == null) return false;

        return entity.hasBot();
    }

    /**
     * Returns true when there is no layout yet or the last line has no ellipsis. Example: 2 lines,
     * and line index 1 has 5 ellipsized characters, so the result is false.
     */
    private boolean isTextFitting(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            return !(lines > 0 && layout.getEllipsisCount(lines - 1) > 0);
        }
        return true;
    }

    /**
     * Bot offer view where only the start button is visible; requestPending is left unchanged.
     */
    private void transitToBotAvailable() {
        Log.d(TAG, "transitToBotAvailable: ");

        Drawable background = statusIcon.getBackground();

        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
        background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                .getColor(R.color.mxBlue)));
        statusMessage.setText(R.string.Get_connected_with_us);

        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
    }

    /**
     * View for status 70 (bot chat running), with an End chat primary button that requests status
     * 40.
     */
    private void transitToBotInProgress() {
        Log.d(TAG, "transitToBotInProgress: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_connectes);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                .getColor(R.color.mxGreen)));
        statusMessage.setText(R.string.You_are_connected);

        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(R.string.END_CHAT);
        primaryButton.setOnClickListener(primaryClickListener);
        startButton.setVisibility(View.GONE);
    }

    /**
     * View for status 50. It redirects to the bot offer before any chat has started, and otherwise
     * picks a neutral or a no-agents view.
     */
    private void transitToCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");

        if (!chatStarted && isChatBotEnabled()) {
            transitToBotAvailable();
            return;
        }

        long timeSinceOpen = System.currentTimeMillis() - openedTime;
        Drawable background = statusIcon.getBackground();

        // Example: status 50 arriving 400 ms after construction, or while a request is pending,
        // shows the blue send-a-message prompt. Arriving after 3000 ms with nothing pending, it
        // shows the red no-agents view with wait and cancel.
        if (requestPending || timeSinceOpen < 1000) {
            statusContent.setVisibility(View.GONE);
            waitForAgentButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
            background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                    .getColor(R.color.mxBlue)));
            statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);

            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            // Cleared so that the next status 50 outside the grace period reaches the no-agents
            // branch.
            requestPending = false;
        } else {
            statusContent.setVisibility(View.VISIBLE);
            waitForAgentButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_acd_status_error);
            statusIcon.clearColorFilter();
            background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                    .getColor(R.color.mxRed)));
            statusMessage.setText(R.string.No_agents_currently_available);
            statusContent.setText(R.string.You_can_wait_for_an_agent_to_become_available_or_cancel_your_reques_and_try_again_later);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            primaryButton.setText(R.string.Try_again);
        }

        startButton.setVisibility(View.GONE);
    }

    /**
     * View for statuses 0 and 40. Unlike the office-closed and close-timeout views, it checks only
     * for a bot, ignoring chatStarted.
     */
    private void transitToClosed() {
        Log.d(TAG, "transitToClosed: ");

        if (isChatBotEnabled()) {
            transitToBotAvailable();
            return;
        }

        Drawable background = statusIcon.getBackground();
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
        background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                .getColor(R.color.mxBlue)));
        statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);

        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
    }

    /**
     * View for status 20, with an End chat primary button that requests status 40.
     */
    private void transitToConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable background = statusIcon.getBackground();

        requestPending = false;
        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_connectes);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                .getColor(R.color.mxGreen)));
        statusMessage.setText(R.string.You_are_connected_with_our_live_support);

        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(R.string.END_CHAT);
        primaryButton.setOnClickListener(primaryClickListener);
        startButton.setVisibility(View.GONE);
    }

    /**
     * Error view used when updateStatus is called with isChatEstablished true; its Try again
     * button has its own listener.
     */
    private void transitToUnableToConnect() {
        Drawable background = statusIcon.getBackground();

        statusContent.setVisibility(View.GONE);
        waitForAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_error);
        statusIcon.clearColorFilter();
        background.setColorFilter(new LightingColorFilter(0xFF000000, AppContext
                .getColor(R.color.mxRed)));
        statusMessage.setText(R.string.Unable_to_establish_a_connection);

        primaryButton
                .setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        primaryButton.setText(R.string.Try_again);

        // Replaces primaryClickListener. Example: status 50 requests 12, and any other status
        // requests 10. Views that later show the primary button restore the shared listener.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && routingEntity != null) {
                    if (routingEntity.getAcdSrStatus() == 50) {
                        listener.setRoutingStatus(12);
                    } else {
                        listener.setRoutingStatus(10);
                    }
                }
            }
        });

        startButton.setVisibility(View.GONE);
    }

    /**
     * Office-closed is checked first, then the isChatEstablished flag, then the status switch. A
     * status outside the listed cases leaves the previous view in place, except for the hidden
     * office-hours button. Every call then queues the button-fit check, records lastStatus and
     * dims the icon background.
     */
    public void updateStatus(Binder2 routingEntity, boolean isChatEstablished) {

        Log.d(TAG, "routing status == " + routingEntity.getAcdSrStatus()
                + "  tmpStatus==" + lastStatus);

        this.routingEntity = routingEntity;
        // Hidden up front; only transitToOfficeClosed shows it again.
        viewOfficeHoursButton.setVisibility(View.GONE);

        if (ChatPresenterImpl.isOfficeClosed(this.routingEntity)) {
            Log.d(TAG, "updateACDStatus: office closed");
            transitToOfficeClosed();
        } else if (isChatEstablished) {
            transitToUnableToConnect();
        } else if (this.routingEntity != null) {
            // Statuses 0 and 40 both lead to the closed view.
            switch ((int) this.routingEntity.getAcdSrStatus()) {
                case 0:
                    transitToClosed();
                    break;
                case 10:
                    transitToOpened();
                    break;
                case 12:
                    transitToOpenTimeout();
                    break;
                case 70:
                    transitToBotInProgress();
                    break;
                case 20:
                    transitToConnected();
                    break;
                case 50:
                    transitToCloseTimeout();
                    break;
                case 40:
                    transitToClosed();
                    break;
            }
        }

        // Posted so it runs after layout, when getLayout is no longer null. When the message is
        // ellipsized, the action moves to the secondary button, which shares primaryClickListener
        // from attach. When the message fits again, the action moves back.
        statusMessage.post(new Runnable() {
            @Override
            public void run() {
                if (primaryButton.getVisibility() == View.VISIBLE) {
                    if (!isTextFitting(statusMessage)) {
                        primaryButton.setVisibility(View.GONE);
                        secondaryButton.setText(primaryButton.getText());
                        secondaryButton.setVisibility(View.VISIBLE);
                    }
                } else if (secondaryButton.getVisibility() == View.VISIBLE) {
                    if (isTextFitting(statusMessage)) {
                        primaryButton.setVisibility(View.VISIBLE);
                        secondaryButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        if (this.routingEntity != null) {
            lastStatus = this.routingEntity.getAcdSrStatus();
        }

        Drawable background = statusIcon.getBackground();
        // Alpha 41 of 255, about 16 percent, applied over the colour filter that the transition
        // just set.
        background.setAlpha(41);
        statusIcon.setBackground(background);
    }

    /**
     * Must run before updateStatus, because every transition dereferences the views found here.
     * Each call queues one more poll message.
     */
    public void attach(final Activity activity, final View view, final AcdActionListener listener) {
        this.activity = activity;
        this.listener = listener;

        view.setVisibility(View.VISIBLE);
        statusIcon = view.findViewById(R.id.acd_status_icon);
        statusMessage = view.findViewById(R.id.acd_status_msg);
        primaryButton = view.findViewById(R.id.acd_status_button);
        secondaryButton = view.findViewById(R.id.acd_status_button_2);
        statusContent = view.findViewById(R.id.acd_status_content);

        waitForAgentButton = view.findViewById(R.id.button_wait_for_agent);
        waitForAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Bundle arg = new Bundle();
                // Reads routingEntity, so updateStatus must have run before this button is tapped.
                arg.putLong("channelId", routingEntity.getRoutingChannel());
                DimenUtil.showFragment(AcdStatusController.this.activity,
                        BinderNavigator.getActivityClass(8), LeaveMessageFragment.class.getName(), arg,
                        LeaveMessageFragment.class.getSimpleName());
            }
        });

        cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    // Requests status 40, which updateStatus maps to the closed view or the bot
                    // offer.
                    listener.setRoutingStatus(40);
                }
            }
        });

        // Both buttons share one listener so that the post-layout swap keeps the same action.
        primaryButton.setOnClickListener(primaryClickListener);
        secondaryButton.setOnClickListener(primaryClickListener);

        viewOfficeHoursButton = view.findViewById(R.id.btn_view_office_hours);
        viewOfficeHoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AcdStatusController.this.activity != null) {
                    Intent intent = OfficeHoursActivity.createIntent(AcdStatusController.this.activity);
                    intent.putExtra("channelId", routingEntity.getRoutingChannel());
                    AcdStatusController.this.activity.startActivity(intent);
                }
            }
        });

        startButton = view.findViewById(R.id.acd_start_button);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (AcdStatusController.this.listener != null && routingEntity != null) {
                    // Time-based lock, not tied to the callback. Example: taps at 0 ms and 300 ms
                    // start once, and a tap at 600 ms can start again.
                    if (!startInProgress) {
                        startInProgress = true;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startInProgress = false;
                            }
                        }, 500);

                        AcdStatusController.this.listener.startAcd(new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                // Set before requesting status 70, so the views updated for that
                                // status can no longer fall back to the bot offer.
                                chatStarted = true;
                                AcdStatusController.this.listener.setRoutingStatus(70);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                // Only logged; the 500 ms timer still unlocks the button.
                                Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                            }
                        });
                    }
                }
            }
        });

        // Reset here because release also removes any pending unlock runnables, which could
        // otherwise leave a lock set.
        startInProgress = false;
        actionInProgress = false;
        chatStarted = false;

        // First poll 5 seconds after attach.
        handler.sendEmptyMessageDelayed(100, 5000);
    }

    /**
     * Re-renders the last entity with isChatEstablished false, only for ACD entities whose status
     * ignoreOfficeStatusCheck does not exclude.
     */
    public void refreshStatus() {
        if (routingEntity != null && routingEntity.isAcd() && !MepClientInternal.ignoreOfficeStatusCheck((int) routingEntity.getAcdSrStatus())) {
            updateStatus(routingEntity, false);
        }
    }

    public void release() {
        // Removes the poll chain and any pending lock resets; polling resumes only through attach.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Read only by transitToCloseTimeout.
     */
    public void setRequestPending(boolean requestPending) {
        this.requestPending = requestPending;
    }

    /**
     * The controller's only way to change the routing status or start the bot chat.
     */
    interface AcdActionListener {
        void setRoutingStatus(long status);

        void startAcd(Callback<Void> handler);
    }

    /**
     * Field initializer, so it exists before attach assigns it to both buttons.
     */
    private View.OnClickListener primaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (listener != null && routingEntity != null) {
                if (actionInProgress) return;

                actionInProgress = true;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionInProgress = false;
                    }
                }, 500);

                // Reset so that later office-closed and close-timeout views may offer the bot
                // again.
                chatStarted = false;

                // Mapping: 10, 20 and 70 request 40; 40 and 50 request 10; any other status, for
                // example 12, requests 0.
                long newStatus = 0;
                if (routingEntity.getAcdSrStatus() == 10
                        || routingEntity.getAcdSrStatus() == 20) {
                    newStatus = 40;
                } else if (routingEntity.getAcdSrStatus() == 40
                        || routingEntity.getAcdSrStatus() == 50) {
                    newStatus = 10;
                } else if (routingEntity.getAcdSrStatus() == 70) {
                    newStatus = 40;
                }

                listener.setRoutingStatus(newStatus);
            }
        }
    };

}
