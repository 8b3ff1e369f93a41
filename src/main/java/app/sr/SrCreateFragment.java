/*
 * Form for creating an SR from a title, a description, a type picked from suggestions, and file
 * attachments. The presenter sends type suggestions through setSuggestions and receives the whole
 * form on submit. SrShareFileHelper opens the file selector and reports picked documents, videos,
 * photos or binder files, which become FileInfo rows in AttachmentAdapter. The submit item is
 * enabled only while title, description and type are all set; it is rechecked on every text change
 * and every type pick. showProgress locks the form during submission, showError unlocks it, and
 * hideProgress unlocks it and closes the activity.
 */
package app.sr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.binder.model.BinderEntity;
import core.AppContext;
import app.media.MediaProcessTask;
import app.signing.FileInfo;
import galdaza.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.List;

public class SrCreateFragment extends PresenterFragment<SrCreateContract.CreatePresenter> implements View.OnClickListener,
        SrShareFileHelper.SrShareFileListener, SrShareFileHelper.SrShareFileCallback, SrCreateContract.CreateView, TextWatcher {
    public static final String TAG = SrCreateFragment.class.getSimpleName();

    private LinearLayout chatButtonsLayout;
    private ImageView closeFileButton;
    private ConstraintLayout closeLayout;
    private TextInputEditText titleInput;
    private TextInputEditText descriptionInput;
    private TextInputLayout titleLayout;
    private TextInputLayout descriptionLayout;
    private MaterialButton addAttachmentButton;
    private RecyclerView attachmentRecycler;
    private AttachmentAdapter attachmentAdapter;
    private SrShareFileHelper attachmentPicker;
    /**
     * Null until onCreateOptionsMenu runs; setSubmitEnabled checks this before touching it.
     */
    MenuItem submitMenuItem;

    private AutoCompleteTextView typeInput;
    /**
     * Null until the user picks a type or exactly one suggestion arrives; the submit item stays
     * disabled while it is null.
     */
    private BinderEntity selectedType;
    private TypeAdapter typeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sr_create, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new ResourceImportPresenter();
        // The create presenter is given no data, so setData receives null.
        presenter.setData(null);

        attachmentPicker = new SrShareFileHelper(this, mPermissionHelper, this, this);
        attachmentPicker.setBinderId(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_create_sr_submit, menu);
        submitMenuItem = menu.findItem(R.id.menu_item_sr_submit);
        // Text or a type may already be set when the menu is built, so the item's state is
        // computed as soon as it exists.
        refreshSubmitState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
        if (attachmentPicker != null) {
            attachmentPicker.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home, shown as a close icon, finishes the host activity.
            getHostActivity().finish();
        } else if (itemId == R.id.menu_item_sr_submit) {
            if (presenter != null) {
                // Passes the adapter's own backing list, not a copy.
                presenter.submit(selectedType, titleInput.getText().toString(), descriptionInput.getText().toString(), attachmentAdapter.getAttachments());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each attachment is saved as its path, or as its URI string if it has no path. Attachments
     * with neither are dropped. On restore, URI entries are rebuilt with FileInfo.fromUri and the
     * rest with FileInfo.fromPath.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> attachments = new ArrayList<>();
        ArrayList<Integer> uriIndexes = new ArrayList<>();
        for (FileInfo attachment : attachmentAdapter.getAttachments()) {
            if (attachment.getPath() != null) {
                attachments.add(attachment.getPath());
            } else if (attachment.getUri() != null) {
                // The index is recorded before the add, so it equals the URI's position. For
                // example, with one path already saved, the URI goes to index 1 and 1 is stored.
                uriIndexes.add(attachments.size());
                attachments.add(attachment.getUri().toString());
            }
        }
        outState.putStringArrayList("paths", attachments);
        outState.putIntegerArrayList("uriIndexes", uriIndexes);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
                setHasOptionsMenu(true);
            }
        }

        chatButtonsLayout = view.findViewById(R.id.layout_chat_buttons);
        closeFileButton = view.findViewById(R.id.sr_close_add_file);
        closeFileButton.setOnClickListener(this);
        closeLayout = view.findViewById(R.id.close_layout);

        titleLayout = view.findViewById(R.id.ti_sr_title);
        // Taps on either text layout or field are routed to onClick, which closes the file
        // selector.
        titleLayout.setOnClickListener(this);
        descriptionLayout = view.findViewById(R.id.ti_sr_desc);
        descriptionLayout.setOnClickListener(this);

        titleInput = view.findViewById(R.id.et_sr_title);
        titleInput.addTextChangedListener(this);
        titleInput.setOnClickListener(this);

        descriptionInput = view.findViewById(R.id.et_sr_desc);
        // Lets the description scroll inside its scrolling parent; see onDescriptionTouch.
        descriptionInput.setOnTouchListener((touchedView, motionEvent) -> onDescriptionTouch(touchedView, motionEvent));
        descriptionInput.addTextChangedListener(this);
        descriptionInput.setOnClickListener(this);

        addAttachmentButton = view.findViewById(R.id.sr_add_attachment_button);
        // The attach button is removed from layout entirely when the feature config disallows
        // adding files.
        addAttachmentButton.setVisibility(MeetFeatureConfig.canAddFileOverall() ? View.VISIBLE : View.GONE);
        addAttachmentButton.setOnClickListener(this);
        attachmentRecycler = view.findViewById(R.id.sr_attachment_recyclerview);
        attachmentRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        attachmentAdapter = new AttachmentAdapter();
        attachmentRecycler.setAdapter(attachmentAdapter);

        typeInput = view.findViewById(R.id.et_sr_types);
        // Starts empty and is filled by setSuggestions.
        typeAdapter = new TypeAdapter(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a type records it and rechecks whether submit can be enabled.
                selectedType = typeAdapter.getItem(position);
                refreshSubmitState();
            }
        });
        typeInput.setAdapter(typeAdapter);

        // Attaching after the adapters are built means any setSuggestions call made during attach
        // finds typeAdapter ready.
        presenter.attachView(this);

        if (savedInstanceState != null) {
            ArrayList<String> attachments = savedInstanceState.getStringArrayList("paths");
            ArrayList<Integer> uriIndexes = savedInstanceState.getIntegerArrayList("uriIndexes");
            if (attachments != null) {
                for (int i = 0; i < attachments.size(); i++) {
                    String s = attachments.get(i);
                    if (uriIndexes != null && uriIndexes.contains(i)) {
                        attachmentAdapter.addAttachment(FileInfo.fromUri(getContext(), Uri.parse(s)));
                    } else {
                        attachmentAdapter.addAttachment(FileInfo.fromPath(s));
                    }
                }
            }
        }

        if (attachmentPicker != null) {
            // Reconnects the file selector after the fragment is recreated.
            attachmentPicker.restoreFileSelector(getChildFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results return here and never reach the picker.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        attachmentPicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sr_add_attachment_button) {
            DimenUtil.hideKeyboard(getHostActivity());
            if (chatButtonsLayout != null) {
                // The selector opens only when chatButtonsLayout was found in the layout.
                attachmentPicker.showFileSelector(getChildFragmentManager(), null, "SR");
            }
            if (closeLayout != null) {
                // The close overlay mirrors the visibility of the button row.
                closeLayout.setVisibility(chatButtonsLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        } else if (v.getId() == R.id.sr_close_add_file
                || v.getId() == R.id.et_sr_title
                || v.getId() == R.id.et_sr_desc
                || v.getId() == R.id.ti_sr_title
                || v.getId() == R.id.ti_sr_desc) {
            // The close button or any tap on a text field dismisses the selector and hides the
            // close overlay.
            attachmentPicker.dismissFileSelector();
            closeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onDocumentsPicked(BinderFolder folder, List<Uri> uris, boolean convertPdf) {
        final List<FileInfo> filesInfo = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri != null) {
                filesInfo.add(FileInfo.fromUri(getContext(), uri));
            }
        }
        attachmentAdapter.addAttachments(filesInfo);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both text fields share this watcher, so every keystroke in either one rechecks the
        // submit condition.
        refreshSubmitState();
    }

    @Override
    public void onVideoPicked(MediaProcessTask.VideoInfo videoInfo) {
        // Videos without a URI are ignored.
        if (videoInfo != null && videoInfo.uri != null) {
            FileInfo fileInfo = FileInfo.fromUri(getContext(), videoInfo.uri);
            attachmentAdapter.addAttachment(fileInfo);
        }
    }

    @Override
    public void onDialogDismissed() {
        // Hiding the selector also hides its button row and the close overlay; onDialogShown shows
        // them again.
        chatButtonsLayout.setVisibility(View.GONE);
        closeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBindersSelected(BinderFolder destBinder, List<String> binderPaths) {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (String filePath : binderPaths) {
            // Empty binder paths are skipped.
            if (!TextUtils.isEmpty(filePath)) {
                fileInfos.add(FileInfo.fromPath(filePath));
            }
        }
        attachmentAdapter.addAttachments(fileInfos);
    }

    @Override
    public void onPhotoItemsPicked(List<MediaProcessTask.MediaItem> mediaItems) {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (MediaProcessTask.MediaItem item : mediaItems) {
            // Each photo is attached through its scaled copy; items without a scaled path are
            // skipped.
            if (!TextUtils.isEmpty(item.scaledPath)) {
                fileInfos.add(FileInfo.fromPath(item.scaledPath));
            }
        }
        attachmentAdapter.addAttachments(fileInfos);
    }

    @Override
    public void onDialogShown() {
        chatButtonsLayout.setVisibility(View.VISIBLE);
        closeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(String message) {
        super.showError(message);
        // After an error, setLoading(true) re-enables the inputs and removes the spinner so the
        // user can retry.
        setLoading(true);
    }

    @Override
    public void showErrorDialog(int code, String errorMessage) {
        UiUtils.showFileErrorDialog(getContext(), code, errorMessage);
    }

    @Override
    public void showProgress() {
        // setLoading(false) swaps the submit item for a spinner and locks the form while the
        // request runs.
        setLoading(false);
    }

    @Override
    public void showLoadingIndicator() {

    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        setLoading(true);
        // Completing the request closes the whole screen.
        getHostActivity().finish();
    }

    @Override
    public void hideLoadingIndicator() {

    }

    /**
     * Keeps ancestors from intercepting touches while a gesture is inside the description, and
     * hands gestures back on ACTION_UP. ACTION_MASK strips the pointer index bits before the
     * compare. Returning false lets the edit text handle the event as usual.
     */
    private static boolean onDescriptionTouch(View view, MotionEvent motionEvent) {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
    }

    private void refreshSubmitState() {
        // Any empty field or a missing type disables submit. For example, title "A" with an empty
        // description gives false.
        if (TextUtils.isEmpty(titleInput.getText().toString())
                || TextUtils.isEmpty(descriptionInput.getText().toString())
                || selectedType == null) {
            setSubmitEnabled(false);
            return;
        }
        setSubmitEnabled(true);
    }

    private void setSubmitEnabled(boolean enabled) {
        // Does nothing before the menu exists or while the item is hidden.
        if (submitMenuItem == null || !submitMenuItem.isVisible()) {
            return;
        }
        submitMenuItem.setEnabled(enabled);
        String title = AppContext.getString(R.string.Submit);
        SpannableString s = new SpannableString(title);
        // The title is recolored with the theme's primary or disabled color, falling back to 0 if
        // the attribute is missing.
        int color = MaterialColors.getColor(enabled ? requireContext() : requireContext(),
                enabled ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        submitMenuItem.setTitle(s);
    }

    /**
     * true removes the spinner and enables the inputs and attachment deletion; false shows the
     * progress layout on the submit item and locks all three.
     */
    private void setLoading(boolean enabled) {
        if (submitMenuItem != null) {
            if (enabled) {
                submitMenuItem.setActionView(null);
            } else {
                submitMenuItem.setActionView(R.layout.toolbar_item_progress);
            }
        }

        if (titleInput != null) {
            titleInput.setEnabled(enabled);
        }
        if (descriptionInput != null) {
            descriptionInput.setEnabled(enabled);
        }
        if (addAttachmentButton != null) {
            addAttachmentButton.setEnabled(enabled);
        }
        attachmentAdapter.setRemovable(enabled);
    }

    @Override
    public void showFileTypeNotAllowed() {
        MXAlertDialog.show(getContext(), getString(R.string.file_type_not_allowed), new MXAlertDialog.ButtonListener() {
            @Override
            public void onButtonClick() {
            }
        });
    }

    @Override
    public void showFileSizeNotAllowed() {
        // The size limit in the message is formatted from the settings store's maximum file size.
        String maxFileSize = FileSizeFormatter.format(MeetFeatureConfig.getSettingsStore().getMaxFileSize());
        MXAlertDialog.show(getContext(), getString(R.string.file_size_not_allowed, maxFileSize), new MXAlertDialog.ButtonListener() {
            @Override
            public void onButtonClick() {
            }
        });
    }

    @Override
    public void setSuggestions(List<BinderEntity> suggestions) {
        if (suggestions != null) {
            // New suggestions are appended to any already present, then the whole list is
            // re-sorted by sequence.
            typeAdapter.addAll(suggestions);
            typeAdapter.sort(SrCreateContract.COMPARATOR);
            typeAdapter.notifyDataSetChanged();
            // When exactly one suggestion arrives, the first item of the sorted adapter is
            // preselected. The text is set with filtering off, so no dropdown opens.
            if (suggestions.size() == 1) {
                selectedType = typeAdapter.getItem(0);
                typeInput.setText(typeAdapter.getItem(0).getName(), false);
            }
        }
    }

    class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private TextView attachmentName;
        private ImageView deleteButton;

        public AttachmentViewHolder(@NonNull View itemView) {
            super(itemView);
            attachmentName = itemView.findViewById(R.id.attachment_name);
            deleteButton = itemView.findViewById(R.id.iv_delete);
        }
    }

    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentViewHolder> {
        /**
         * Turned off by setLoading during submission so rows cannot be deleted mid-request.
         */
        private boolean removable = true;
        private List<FileInfo> items = new ArrayList<>();

        private void removeAttachment(int position, View view) {
            if (removable) {
                items.remove(position);
                // A full refresh rebinds every row, so each delete listener captures its row's new
                // position.
                notifyDataSetChanged();
            }
        }

        public void addAttachment(FileInfo info) {
            items.add(info);
            notifyDataSetChanged();
        }

        public void addAttachments(List<FileInfo> addedItems) {
            items.addAll(addedItems);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
            FileInfo item = items.get(position);
            holder.attachmentName.setText(item.getName());
            // The position is captured at bind time and stays correct only because every change to
            // items refreshes all rows.
            holder.deleteButton.setOnClickListener(view -> removeAttachment(position, view));
        }

        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sr_item_attachment, parent, false);
            return new AttachmentViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public List<FileInfo> getAttachments() {
            // Returns the backing list itself, so callers see and share later additions and
            // removals.
            return items;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }
    }

    /**
     * Adapter for the type dropdown that shows each entity's name.
     */
    private class TypeAdapter extends ArrayAdapter<BinderEntity> {

        public TypeAdapter(@NonNull Context context, int resource, @NonNull List<BinderEntity> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString();
        }

        @Nullable
        @Override
        public BinderEntity getItem(int position) {
            return super.getItem(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            BinderEntity item = getItem(position);
            // The row is built through getDropDownView, so it uses the
            // simple_spinner_dropdown_item layout set in onViewCreated. Its text is then replaced
            // with the entity name instead of ArrayAdapter's toString text.
            View view = super.getDropDownView(position, convertView, parent);
            TextView textType = view.findViewById(android.R.id.text1);
            textType.setText(item.getName());
            return view;
        }
    }
}
