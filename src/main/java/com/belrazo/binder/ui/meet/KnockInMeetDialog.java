/*
 * Shows a full-width dialog anchored to the bottom of the screen. It has two layouts: one names a
 * single person waiting to join and shows approve and deny buttons, the other summarises several
 * waiting people in a tappable bottom bar. onViewCreated binds the views, then reads the arguments
 * Bundle to pick one of three show methods. Those methods can also be called later to switch
 * layouts, and each does nothing until messageView is bound. One clickListener is shared by both
 * buttons and the bottom bar, and cancelListener is told when the dialog is cancelled.
 */
package com.belrazo.binder.ui.meet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;

import core.AppContext;

public class KnockInMeetDialog extends DialogFragment {
    private TextView messageView;
    private Button denyButton;
    private Button approveButton;
    private LinearLayout bottomLayout;
    private LinearLayout buttonLayout;

    private CancelListener cancelListener;
    private View.OnClickListener clickListener;

    public interface CancelListener {
        void onCancel();
    }

    /**
     * Approval layout: the text names one person, the button row is visible and the bottom bar is
     * hidden.
     */
    public void showApprovalMessage(String name) {
        if (messageView != null) {
            this.messageView.setText(getString(R.string.Msg_waiting_join_your_meet, name));
            buttonLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Summary layout: name and count fill the string's two format arguments in that order, the
     * buttons are hidden and the bottom bar is shown.
     */
    public void showJoinCount(String name, int count) {
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            this.messageView.setText(AppContext.getString(R.string.Msg_waiting_join, name, count));
        }
    }

    /**
     * Same summary layout as showJoinCount, but the two names fill the format arguments instead of
     * a name and a count.
     */
    public void showJoinNames(String name1, String name2) {
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            this.messageView.setText(
                    AppContext.getString(R.string.x_and_x_want_to_join_your_meet, name1, name2));
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Only cancellation reaches the listener, and a null listener is simply skipped.
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window gravity and size are set here because the dialog's window exists by onStart. The
        // 144dp height is converted to pixels for the current screen density.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        getDialog()
                .getWindow()
                .setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT, DimenUtil.dpToPx(getContext(), 144.0F));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.knock_in_meet_dlg, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = view.findViewById(R.id.tv_msg);
        denyButton = view.findViewById(R.id.btn_deny);
        approveButton = view.findViewById(R.id.btn_approve);
        bottomLayout = view.findViewById(R.id.bottom);
        buttonLayout = view.findViewById(R.id.btn_layout);

        // showApprove true selects approval. Otherwise a non-empty message2 selects the two-name
        // text, and an empty or missing message2 falls back to the count text, where a missing
        // count reads as 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean show_approve = bundle.getBoolean("showApprove");
            if (show_approve) {
                showApprovalMessage(bundle.getString("message"));
            } else {
                String message2 = bundle.getString("message2");
                if (TextUtils.isEmpty(message2)) {
                    int count = bundle.getInt("count");
                    showJoinCount(bundle.getString("message"), count);
                } else {
                    showJoinNames(bundle.getString("message"), message2);
                }
            }
        }

        // All three views get the same listener, so it has to tell them apart by view; if
        // clickListener is null they get no click handling.
        denyButton.setOnClickListener(clickListener);
        approveButton.setOnClickListener(clickListener);
        bottomLayout.setOnClickListener(clickListener);
    }
}
