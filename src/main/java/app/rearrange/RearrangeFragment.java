/*
 * Hosts the page-rearrange screen. onCreate reads the file from arguments and builds the
 * presenter; onViewCreated wires the toolbar, grid and delete button and then attaches the view,
 * and the presenter answers with setListItems, which creates the adapter. Selection clicks and
 * adapter data changes both funnel into updateSelectionInfo and updateDeleteButtonState. On
 * Finish, the current order is compared with the pages loaded at start. If it changed, a rename
 * dialog tagged "rename_dlg" collects a name, and finishRearrange checks for a name clash through
 * the presenter, then either saves the reordered pages under that name or reopens the dialog.
 */
package app.rearrange;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import com.wonshinhyo.dragrecyclerview.DragRecyclerView;
import com.wonshinhyo.dragrecyclerview.OnItemDragListener;

import core.AppContext;

import app.board.helpers.FileNameUtils;

import app.util.PageHelper;

import app.callback.Callback;

import java.util.List;

import app.board.helpers.NameUtils;

import org.parceler.Parcels;

public class RearrangeFragment extends PresenterFragment<RearrangePresenter> implements RearrangeView, RearrangeAdapter.PageActionListener, View.OnClickListener {

    private RearrangeAdapter adapter;
    private BinderFile file;
    private MenuItem finishItem;
    /**
     * Page list taken from the file in onCreate; hasOrderChanged compares the adapter's list
     * against it.
     */
    private List<BinderPage> originalPages;
    private DragRecyclerView pageList;
    private TextView selectedText;
    private ImageView deleteButton;

    /**
     * Refreshes the count text, the delete button and the Finish item after each full adapter
     * refresh, such as the one from removeSelectedPages. It is registered in setListItems and
     * removed in onDestroyView.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateDeleteButtonState();
            updateSelectionInfo();
        }
    };

    /**
     * Called with the trimmed name from the rename dialog. A file already marked deleted just
     * closes the screen. Otherwise the extension is taken from the current display name: with an
     * extension "docx", the name "Report" becomes "Report.docx". When the display name is empty,
     * "pdf" is used.
     */
    private void finishRearrange(String newFileName) {
        if (file != null && file.isDeleted()) {
            Log.w("RearrangeFileFragment", "performFinish: the original file is deleted!");
            DimenUtil.finish(getHostActivity());
            return;
        }

        final String displayName = PageHelper.getDisplayName(file);
        final String fileName;
        if (!TextUtils.isEmpty(displayName)) {
            fileName = String.format("%s.%s", newFileName, FileNameUtils.getExtension(displayName));
        } else {
            fileName = String.format("%s.pdf", newFileName);
        }

        // check if there is a file with the same name
        presenter.checkFileExists(fileName, new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean exists) {
                Log.i("RearrangeFileFragment", "checkFileExists: {}", exists);

                // save the files
                if (adapter != null && !exists) {
                    // Saving happens only when no clash exists and the list holds at least one
                    // page. An empty list is only logged and the screen stays open; a null adapter
                    // with no clash does nothing.
                    List<BinderPage> newPages = adapter.getData();
                    if (newPages != null && newPages.size() > 0) {
                        presenter.saveRearrangedFile(newPages, newFileName);
                    } else {
                        Log.w("RearrangeFileFragment", "performFinish: cannot create a file with empty pages!");
                    }
                } else if (exists) {
                    // a file with the same name exists
                    showRenameDialog(newFileName, true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Only error code 404 reopens the rename dialog with the original name; other
                // errors show the error message.
                if (errorCode == 404) {
                    showRenameDialog(null, false);
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the rename dialog in one of two modes. With showTipDialog false it shows the generic
     * prompt and pre-fills the display name without its extension. With true it shows the
     * name-conflict message for tipTitle and pre-fills tipTitle itself. The fragment serves as
     * both button listener and callback, and the tag "rename_dlg" is what getView, onClickPositive
     * and onClickNegative match on.
     */
    private void showRenameDialog(String tipTitle, boolean showTipDialog) {
        final CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        builder.setPositiveButton(R.string.Save, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        // onClickPositive goes on to finishRearrange only when this "entity" entry unwraps to a
        // BinderFileVO.
        if (file != null) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setItemId(file.getId());
            fileVO.setObjectId(file.getObjectId());
            fileVO.setSignFile(file instanceof SignatureFile);
            args.putParcelable("entity", Parcels.wrap(fileVO));
        }

        String displayName = PageHelper.getDisplayName(file);
        if (!showTipDialog) {
            builder.setMessageRes(R.string.rearrange_rename_dlg_content);
            String nameWithoutExt = NameUtils.removeExtension(displayName);
            args.putString("defaultText", nameWithoutExt);
        } else {
            if (!TextUtils.isEmpty(tipTitle)) {
                builder.setMessage(AppContext.getFormattedString(R.string.file_name_conflict, tipTitle));
            }
            args.putString("defaultText", tipTitle);
        }
        args.putString("extension", FileNameUtils.getExtension(displayName));

        builder.setArguments(args);
        builder.setCallback(this);
        builder.setTitle(R.string.rearrange_rename_dlg_title);
        super.showDialog(builder.create(), "rename_dlg");
    }


    /**
     * Delete is enabled only when at least one page, but not every page, is selected, so the list
     * can never be emptied this way. With 5 pages, 2 selected enables it and 5 selected disables
     * it.
     */
    private void updateDeleteButtonState() {
        int selectedCount = adapter != null ? adapter.getSelectedCount() : 0;
        boolean enableState = selectedCount > 0 && selectedCount != adapter.getItemCount();
        if (deleteButton != null) {
            deleteButton.setEnabled(enableState);
        }
    }

    /**
     * Shows the count followed by the localized label. Finish is enabled whenever the list has any
     * page, whatever is selected.
     */
    private void updateSelectionInfo() {
        int selectedCount = adapter != null ? adapter.getSelectedCount() : 0;
        if (selectedText != null) {
            selectedText.setText(String.format("%d %s", selectedCount, AppContext.getString(R.string.SELECTED)));
        }
        updateMenu(adapter != null && adapter.getItemCount() > 0);
    }

    /**
     * The Finish title is recolored as well as enabled: the theme's primary color when enabled,
     * and its disabled color otherwise. finishItem must already be set, so this can only run after
     * onViewCreated has looked it up.
     */
    private void updateMenu(boolean enabled) {
        SpannableString finishTitle = new SpannableString(AppContext.getString(R.string.Finish));
        finishTitle.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), enabled ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0)),
                0, finishTitle.length(), 0);
        finishItem.setTitle(finishTitle);
        finishItem.setEnabled(enabled);
    }

    /**
     * Rebuilds the file from the parcelled "vo" argument, choosing the signature-file form when
     * the value object is flagged as one. Returns null when there are no arguments or no value.
     */
    private BinderFile getFileArgument() {
        if (getArguments() == null) {
            return null;
        }

        BinderFileVO fileVO = Parcels.unwrap(getArguments().getParcelable("vo"));
        if (fileVO != null) {
            return fileVO.isSignFile() ? fileVO.toSignatureFile() : fileVO.toBinderFile();
        }
        return null;
    }

    /**
     * True only when the current list is non-empty and differs from the starting pages in size or
     * order. List.equals compares element by element, so [A, B, C] against [B, A, C] counts as a
     * change. An empty current list counts as unchanged, so Finish then just closes the screen.
     */
    private boolean hasOrderChanged() {
        boolean valid = false;
        if (adapter != null) {
            List<BinderPage> list = adapter.getData();
            if (list != null && list.size() > 0 && originalPages != null) {
                valid = originalPages.size() != list.size() || !originalPages.equals(list);
            }
        }
        return valid;
    }

    @Override
    public View getView(CommonDialog dialog) {
        if ("rename_dlg".equals(dialog.getTag())) {
            LayoutInflater inflater = getHostActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText editText = (EditText) view.findViewById(R.id.editText);
            editText.setSingleLine();
            Bundle arguments = dialog.getArguments();
            if (arguments != null) {
                editText.setText(arguments.getString("defaultText", ""));
            }
            editText.selectAll();
            return view;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_file_delete) {
            deleteSelected();
        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        if ("rename_dlg".equals(dialog.getTag())) {
            Dialog dlg = dialog.getDialog();
            EditText editText = dlg.findViewById(R.id.editText);
            UiUtils.hideSoftKeyboard(this.getContext(), editText);
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        if ("rename_dlg".equals(dialog.getTag())) {
            Dialog dialog1 = dialog.getDialog();
            EditText editText = (EditText) dialog1.findViewById(R.id.editText);
            DimenUtil.hideKeyboard(getHostActivity(), editText);
            String text = editText.getText().toString();
            if (!TextUtils.isEmpty(text.trim())) {
                Bundle arguments = dialog.getArguments();
                if (arguments != null) {
                    Object obj = Parcels.unwrap(arguments.getParcelable("entity"));
                    if (obj instanceof BinderFileVO) {
                        BinderFile binderFile = new BinderFile();
                        EntityBase entity = binderFile;
                        BinderFileVO fileVO = (BinderFileVO) obj;
                        entity.setId(fileVO.getItemId());
                        entity.setObjectId(fileVO.getObjectId());
                        finishRearrange(text.trim());
                    }
                }
            } else {
                showRenameDialog(null, false);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        file = getFileArgument();
        if (file != null) {
            originalPages = file.getPages();
        }

        presenter = new RearrangePresenter();
        presenter.setFile(file);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.onDestroyView();
    }

    private void onNavigateUp(View v) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    /**
     * Only the Finish item is handled. When the order is unchanged, the screen closes without
     * asking for a name.
     */
    private boolean onFinishClicked(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_text) {
            boolean changed = hasOrderChanged();
            if (changed) {
                showRenameDialog(null, false);
            } else {
                DimenUtil.finish(getHostActivity());
            }
            return true;
        }
        return false;
    }

    private void deleteSelected() {
        if (adapter != null) {
            adapter.removeSelectedPages();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_rearrange_file);
        toolbar.setNavigationOnClickListener(view2 -> onNavigateUp(view2));
        toolbar.setOnMenuItemClickListener(item -> onFinishClicked(item));
        finishItem = toolbar.getMenu().findItem(R.id.menu_item_text);
        // Finish starts disabled until the page list arrives.
        updateMenu(false);
        selectedText = (TextView) view.findViewById(R.id.tv_selected_items);
        pageList = (DragRecyclerView) view.findViewById(R.id.rv_pages);
        // Two thumbnails per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        pageList.setLayoutManager(gridLayoutManager);
        deleteButton = (ImageView) view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);
        presenter.attachView(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mRootView = inflater.inflate(R.layout.fragment_rearrange_file, container, false);
    }

    @Override
    public void onSaveCompleted() {
        DimenUtil.showToast(getContext(), R.string.rearrange_pages_tip);
        DimenUtil.finish(getHostActivity());
    }

    @Override
    public void onPageSelectionChanged(View view, int position, long itemId, boolean isChoiceMode) {
        updateSelectionInfo();
        updateDeleteButtonState();
    }

    @Override
    public void setListItems(List<BinderPage> items) {
        adapter = new RearrangeAdapter(getContext(), this, items);
        adapter.setOnItemDragListener(new OnItemDragListener() {

            @Override
            public void onItemMoved(int sourcePos, int destPos) {
                adapter.deselectAll();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemSwiped(int pos) {

            }
        });
        adapter.registerAdapterDataObserver(dataObserver);
        pageList.setAdapter(adapter);

        // Drag starts on long press only, drag handles and swiping are off, and selection mode is
        // on from the start.
        adapter.setLongPressDragEnabled(true);
        adapter.setHandleDragEnabled(false);
        adapter.setSwipeEnabled(false);
        adapter.setSelectionEnabled(true);
    }

    @Override
    public void onPageClick(View view, int position, long itemId) {
    }
}
