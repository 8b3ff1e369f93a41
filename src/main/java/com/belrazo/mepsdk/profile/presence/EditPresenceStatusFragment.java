/*
 * Edits one presence status, or starts a new one when the rebuilt status is null. newInstance
 * packs the status into the fragment arguments, onCreate rebuilds it and hands it to the
 * presenter, and onViewCreated fills a title field, an icon spinner over statusValues and a
 * content field from it. Done stays disabled until the title has non-blank text, and pressing it
 * sends the chosen status value and the trimmed texts to presenter.showError. Closing through the
 * navigation icon or through the presenter's close call both go to the EditStatusListener from
 * setListener. The presenter is attached at the end of onViewCreated, detached with the view and
 * cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.profile.presence;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPresenceImageView;

import app.deeplink.PresenceUtils;

import app.evmetro.ChatPickerPresenter;
import app.evmetro.ChatPickerView;

public class EditPresenceStatusFragment extends BaseFragment implements ChatPickerView {

    private PresenceMessage status;

    private ChatPickerPresenter presenter;

    /**
     * Status values in spinner order. A spinner position indexes this array both when the choice
     * is read and in the adapter.
     */
    private static final int[] statusValues = new int[] {100, 200, 300};
    private EditStatusListener listener;

    private EditText titleInput;
    private Spinner iconSpinner;
    private EditText contentInput;

    /**
     * Returns the spinner position for a status value. The loop starts at 1 because 0 is the
     * fallback. For example, 300 gives 2, 100 gives 0, and a value not in the array, such as 150,
     * also gives 0.
     */
    private static int indexOfStatusValue(int status) {
        for (int i = 1; i < statusValues.length; ++i) {
            if (statusValues[i] == status) {
                return i;
            }
        }
        return 0;
    }

    private boolean onDoneClicked(MenuItem item) {
        if (item.getItemId() == R.id.mi_done) {
            // The position maps straight to a status value, so position 2 sends 300. Whitespace
            // around the title and content is dropped before sending.
            presenter.showError(statusValues[iconSpinner.getSelectedItemPosition()],
                titleInput.getText().toString().trim(),
                contentInput.getText().toString().trim());
            return true;
        }
        return false;
    }

    private static WindowInsetsCompat applyWindowInsets(AppBarLayout appBar, ViewGroup root, View view,
                                                        WindowInsetsCompat windowInsets) {
        int insetsType = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime();
        Insets insets = windowInsets.getInsets(insetsType);
        appBar.setPadding(appBar.getPaddingLeft(), insets.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(),
            insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * With a null status no arguments are set.
     */
    static EditPresenceStatusFragment newInstance(PresenceMessage status) {
        EditPresenceStatusFragment fragment = new EditPresenceStatusFragment();
        if (status != null) {
            Bundle bundle = status.toBundle();
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public interface EditStatusListener {
        void onClose();
    }

    @Override
    public void close() {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before any view exists, so the presenter already holds the status
        // when onViewCreated attaches to it.
        status = PresenceMessage.fromBundle(getArguments());
        presenter = new OooMessagePresenter(status);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.edit_presence_status_toolbar);
        // Reads Edit_Status when a status was rebuilt and New_Status otherwise.
        toolbar.setTitle(status != null ? R.string.Edit_Status : R.string.New_Status);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        toolbar.setOnMenuItemClickListener(item -> onDoneClicked(item));
        MenuItem doneItem = toolbar.getMenu().findItem(R.id.mi_done);
        // Starts disabled, and the title watcher below enables it. The watcher is added before the
        // title is filled in, so a prefilled non-blank title enables Done at once.
        doneItem.setEnabled(false);

        titleInput = view.findViewById(R.id.edit_presence_status_title);
        iconSpinner = view.findViewById(R.id.edit_presence_status_icon_spinner);
        contentInput = view.findViewById(R.id.edit_presence_status_content);

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only titles count as empty, which matches the trim applied on Done.
                if (s != null && s.toString().trim().length() > 0) {
                    doneItem.setEnabled(true);
                } else {
                    doneItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        iconSpinner.setAdapter(new StatusIconAdapter());

        // An unknown status value selects the first entry.
        iconSpinner.setSelection(status != null ? indexOfStatusValue(status.status) : 0);
        titleInput.setText(status != null ? status.title : "");
        contentInput.setText(status != null ? status.content : "");
        // Only a null status or a status that is not custom can be edited. For a custom status,
        // the title, icon and content controls are all disabled below.
        boolean canEdit = status == null || !status.isCustom();
        titleInput.setEnabled(canEdit);

        AppCompatTextView iconText = view.findViewById(R.id.edit_presence_status_icon_text);
        // Falls back to 0 when the theme has no colorPrimary.
        int colorPrimary = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0);
        int mxGrey60 = getResources().getColor(R.color.mxGrey60);
        iconSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // performClick opens the dropdown only while the spinner is attached to a
                    // window, hence the token check.
                    if (iconSpinner.getWindowToken() != null) {
                        iconSpinner.performClick();
                    }
                    // The first state set matches while the window lacks focus and gives
                    // colorPrimary; the empty set matches in all other cases and gives mxGrey60.
                    iconText.setTextColor(new ColorStateList(new int[][] {{-android.R.attr.state_window_focused}, {}},
                        new int[] {colorPrimary, mxGrey60}));
                } else {
                    iconText.setTextColor(mxGrey60);
                }
            }
        });
        iconSpinner.setEnabled(false);
        iconSpinner.setEnabled(canEdit);
        contentInput.setEnabled(canEdit);
        // pad the app bar and the root for the system bars and the keyboard
        ViewGroup root = view.findViewById(R.id.layout_root);
        AppBarLayout appBar = view.findViewById(R.id.appbar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> applyWindowInsets(appBar, root, v, windowInsets));
        // Attached last, after every control holds its initial value.
        presenter.attachView(this);
    }

    private void onNavigationClick(View view) {
        close();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_presence_status_message, container, false);
    }

    public void setListener(EditStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Spinner adapter over statusValues. BaseAdapter's default dropdown view reuses getView, so
     * the closed spinner and its dropdown rows are built the same way.
     */
    private class StatusIconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return statusValues.length;
        }

        @Override
        public Object getItem(int position) {
            return statusValues[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconViewHolder holder;
            // Recycled rows keep their holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(EditPresenceStatusFragment.this.getContext()).inflate(R.layout.mep_presence_edit_status_spinner_item, null);
                holder = new IconViewHolder();
                holder.icon = convertView.findViewById(R.id.presence_status_spinner_item_icon);
                holder.text = convertView.findViewById(R.id.presence_status_spinner_item_text);
                convertView.setTag(holder);
            } else {
                holder = (IconViewHolder) convertView.getTag();
            }
            int status = statusValues[position];
            holder.icon.setStatus(status);
            // 300 gets a fixed label, and the other values take their text from PresenceUtils with
            // a null second argument.
            if (status == 300) {
                holder.text.setText(R.string.Presence_Invisible);
            } else {
                holder.text.setText(PresenceUtils.getPresenceText(status, null));
            }
            return convertView;
        }

        class IconViewHolder {
            MXPresenceImageView icon;
            TextView text;
        }
    }
}
