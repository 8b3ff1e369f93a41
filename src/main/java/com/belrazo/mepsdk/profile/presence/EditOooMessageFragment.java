/*
 * Screen for writing a new presence message or editing an existing one, using a title field and a
 * content field. The message arrives in the fragment arguments from newInstance, is rebuilt in
 * onCreate and given to an OooMessagePresenter, which is attached once the views exist. The done
 * item is enabled only while both trimmed fields are non-empty and the message is new or not
 * custom. Custom messages are shown with their fields disabled. Done passes the trimmed texts to
 * the presenter, and navigation closes through the host's EditOooMessageListener.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;

import app.evmetro.ChatPickerPresenter;
import app.evmetro.ChatPickerView;

public class EditOooMessageFragment extends BaseFragment implements ChatPickerView {
    private EditOooMessageFragment.EditOooMessageListener listener;
    private EditText titleEdit;
    private EditText contentEdit;
    private LinearLayout titleGroup;
    private LinearLayout contentGroup;
    private ChatPickerPresenter presenter;
    /**
     * Null when no message was passed; that selects the New Message title and leaves the fields
     * enabled.
     */
    private PresenceMessage messageData;

    private boolean onDoneClicked(MenuItem item) {
        if (item.getItemId() == R.id.mi_done) {
            // The trimmed title and content are passed as they stand, together with the value 400,
            // to presenter.showError.
            this.presenter.showError(400, this.titleEdit.getText().toString().trim(), this.contentEdit.getText().toString().trim());
            return true;
        } else {
            return false;
        }
    }

    private static WindowInsetsCompat applyInsets(final AppBarLayout appBarLayout, final ViewGroup rootLayout, View v, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), statusBarInsets.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
        rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(), statusBarInsets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * With a null message no arguments are set, which onViewCreated treats as creating a new
     * message.
     */
    static EditOooMessageFragment newInstance(@Nullable PresenceMessage message) {
        EditOooMessageFragment fragment = new EditOooMessageFragment();
        if (message != null) {
            fragment.setArguments(message.toBundle());
        }

        return fragment;
    }

    @Override
    public void close() {
        if (this.listener != null) {
            this.listener.onClose();
        }

    }

    /**
     * Runs before onViewCreated, so messageData and the presenter already exist when the views
     * read them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.messageData = PresenceMessage.fromBundle(this.getArguments());
        this.presenter = new OooMessagePresenter(this.messageData);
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
        MaterialToolbar toolbar = (MaterialToolbar)view.findViewById(R.id.edit_ooo_msg_toolbar);
        toolbar.setTitle(this.messageData != null ? R.string.Edit_Message : R.string.New_Message);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        toolbar.setOnMenuItemClickListener(this::onDoneClicked);
        MenuItem doneItem = toolbar.getMenu().findItem(R.id.mi_done);
        // Starts disabled; the two text watchers below are the only code here that enables it.
        doneItem.setEnabled(false);
        this.titleEdit = (EditText)view.findViewById(R.id.edit_ooo_msg_title);
        this.contentEdit = (EditText)view.findViewById(R.id.edit_ooo_msg_content);
        this.titleGroup = (LinearLayout)view.findViewById(R.id.edit_ooo_msg_title_group);
        this.contentGroup = (LinearLayout)view.findViewById(R.id.edit_ooo_msg_content_group);
        this.titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = EditOooMessageFragment.this.contentEdit.getText().toString();
                // Each watcher checks its own new text together with the other field's current
                // text, so the state is right whichever field changes last.
                if (EditOooMessageFragment.this.isNotBlank(s) && EditOooMessageFragment.this.isNotBlank(content)) {
                    doneItem.setEnabled(EditOooMessageFragment.this.messageData == null || !EditOooMessageFragment.this.messageData.isCustom());
                } else {
                    doneItem.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String title = EditOooMessageFragment.this.titleEdit.getText().toString();
                if (EditOooMessageFragment.this.isNotBlank(s) && EditOooMessageFragment.this.isNotBlank(title)) {
                    doneItem.setEnabled(EditOooMessageFragment.this.messageData == null || !EditOooMessageFragment.this.messageData.isCustom());
                } else {
                    doneItem.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // These setText calls run after the watchers are added, so they trigger them: for an
        // existing non-custom message with both fields filled, done becomes enabled straight away.
        this.titleEdit.setText(this.messageData != null ? this.messageData.title : "");
        this.contentEdit.setText(this.messageData != null ? this.messageData.content : "");
        // Custom messages are shown read-only: their fields and groups are disabled, and the
        // watchers never enable done for them.
        if (this.messageData != null) {
            this.titleEdit.setEnabled(!this.messageData.isCustom());
            this.contentEdit.setEnabled(!this.messageData.isCustom());
            this.titleGroup.setEnabled(!this.messageData.isCustom());
            this.contentGroup.setEnabled(!this.messageData.isCustom());
        }

        ViewGroup rootLayout = (ViewGroup)view.findViewById(R.id.layout_root);
        AppBarLayout appBarLayout = (AppBarLayout)view.findViewById(R.id.appbar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            return applyInsets(appBarLayout, rootLayout, v, insets);
        });
        // Attached only after the views are set up; onDestroyView detaches it, and onDestroy
        // cleans it up.
        this.presenter.attachView(this);
    }

    /**
     * Whitespace-only text counts as blank, which matches the trimmed values sent on done.
     */
    private boolean isNotBlank(CharSequence text) {
        return text != null && text.toString().trim().length() > 0;
    }

    private void onNavigationClicked(View v) {
        this.close();
    }

    public void setListener(EditOooMessageFragment.EditOooMessageListener listener) {
        this.listener = listener;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mep_fragment_edit_ooo_message, container, false);
        return view;
    }

    public interface EditOooMessageListener {
        void onClose();
    }
}
