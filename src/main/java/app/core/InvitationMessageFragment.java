/*
 * Screen for editing the invitation message, stored through InvitationMessagePresenterImpl. The
 * presenter is created in onCreate and fills the field when it is attached at the end of
 * onViewCreated. It is detached in onDestroyView and cleaned up in onDestroy. A text watcher keeps
 * the Done item enabled only while the text differs from the loaded message, and Done saves the
 * trimmed text and closes the activity.
 */
package app.core;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;

public class InvitationMessageFragment extends BaseFragment implements InvitationMessageView {
    private InvitationMessagePresenter presenter;

    private MenuItem doneMenuItem;
    private EditText messageEdit;

    /**
     * The message as loaded from the presenter; the Done state is decided by comparing the field
     * against it.
     */
    private String savedMessage;

    private void onNavigationClick(View view) {
        if (V1() != null) {
            V1().finish();
        }
    }

    /**
     * The activity finishes right after saveMessage, without waiting for any result from the
     * store.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mi_done) {
            presenter.saveMessage(messageEdit.getText().toString().trim());
            if (V1() != null) {
                V1().finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the hint and focuses the field when the text is blank or whitespace-only. With
     * editable true, which comes from typing, Done is enabled exactly when the text differs from
     * savedMessage. With Hi saved, typing Hi! enables it and deleting the ! disables it again.
     * Trailing spaces count as a change here, even though the text is trimmed when saved. With
     * editable false, the initial call, it can only disable Done.
     */
    private void updateDoneState(String text, boolean editable) {
        if (text != null ? TextUtils.isEmpty(text.trim()) : false) {
            if (!messageEdit.hasFocus()) {
                messageEdit.requestFocus();
            }
            messageEdit.setHint(R.string.Welcome_Thank_you_for_accepting_my_invitation);
        } else {
            messageEdit.setHint("");
        }
        if (editable) {
            doneMenuItem.setEnabled(!TextUtils.equals(savedMessage, text));
        } else if (TextUtils.isEmpty(savedMessage) || TextUtils.equals(savedMessage, text)) {
            doneMenuItem.setEnabled(false);
        }
    }

    @Override
    public void showInvitationMessage(String message) {
        // savedMessage is set before setText so that the watcher, fired by setText, sees equal
        // text and keeps Done disabled.
        savedMessage = message;
        messageEdit.setText(message);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new InvitationMessagePresenterImpl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) V1();

        MaterialToolbar toolbar = view.findViewById(R.id.edit_invitation_msg_toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);
        {
            Menu menu = toolbar.getMenu();
            this.doneMenuItem = menu.findItem(R.id.mi_done);
        }

        TextView welcomeMsgHint = view.findViewById(R.id.edit_invitation_msg_hint);
        welcomeMsgHint.setText(R.string.This_message_is_automatically_sent_to_new_clients_when_you_invite_them);

        messageEdit = view.findViewById(R.id.edit_invitation_msg_content);
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDoneState(s.toString(), true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs before the presenter is attached, so savedMessage is still null and Done ends up
        // disabled.
        updateDoneState(messageEdit.getText().toString(), false);

        this.presenter.attachView(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_invitation_message, container, false);
    }

}
