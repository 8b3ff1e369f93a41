/*
 * Shows the add-file options as a horizontal list, either embedded or as a bottom dialog, and
 * reports the chosen option to a FileImportListener. onCreate builds the presenter from the
 * arguments. onViewCreated creates the adapter before attaching the presenter, because attaching
 * makes the presenter push a list back through setListItems right away. setListItems sorts the
 * keys, turns them into rows, prepends quick links, appends extra entries from the chat or meet
 * configuration, updates the Done state and hands the array to the adapter. Row clicks go through
 * ItemClickListener, which puts the current folder into the arguments, posts an ItemPayload event
 * and forwards an action id.
 */
package app.addfile;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.board.SessionManager;
import core.AppContext;
import org.greenrobot.eventbus.EventBus;
import chat.feed.FeedKey;
import app.payload.ItemPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileImportFragment extends DialogFragment implements FileImportView {

    private RecyclerView recyclerView;
    private FileImportAdapter adapter;
    private FileImportPresenter presenter;

    /**
     * Receives the selected actions and the Done state. It is held only in a field, not in the
     * arguments bundle, and every call site checks it for null.
     */
    private FileImportListener listener;

    /**
     * Folder supplied by the owner. When it is set, each click copies it into the arguments as a
     * BinderFolderVO.
     */
    private BinderFolder binderFolder = null;
    private Space topSpace;

    /**
     * Assigned as a side effect of buildExtraEntries or buildQuickLinkEntries.
     */
    private ChatControllerImpl chatController = null;
    private MeetSessionControllerImpl meetSessionController = null;

    // sort by file type
    private final Comparator<FeedKey> comparator = new Comparator<FeedKey>() {
        // Null keys sort first, and the rest go by ascending type. Example: types [30, 10, 20]
        // become [10, 20, 30].
        @Override
        public int compare(FeedKey o1, FeedKey o2) {
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            if (o1.getType() > o2.getType()) {
                return 1;
            }
            if (o1.getType() < o2.getType()) {
                return -1;
            }
            return o1.getType() == o2.getType() ? 0 : o1.getType() - o2.getType();
        }
    };

    public FileImportFragment() {
    }

    /**
     * Only show_as_dialog goes into the arguments, plus current_binder_id when it is non-empty.
     * With an empty id, getBinderId returns null and the binder-specific entries are skipped.
     */
    public static FileImportFragment newInstance(FileImportListener listener, @NonNull String binderId, boolean showAsDialog) {
        FileImportFragment fragment = new FileImportFragment();
        fragment.setListener(listener);

        Bundle args = new Bundle();
        args.putBoolean("show_as_dialog", showAsDialog);
        if (!TextUtils.isEmpty(binderId)) {
            args.putString("current_binder_id", binderId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void setDialogGravity() {
        // Anchors the dialog to the bottom edge, centred horizontally. It is called only in dialog
        // mode.
        final Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        final WindowManager.LayoutParams param = window.getAttributes();
        window.setAttributes(param);
    }

    /**
     * Maps each key to a row whose icon and title come from resources, with a null subtitle. Its
     * click listener carries only the type, so these rows forward a null wrapped listener.
     */
    private List<FileImportItem> toImportItems(List<FeedKey> src) {
        List<FileImportItem> toItems = new ArrayList<>(src.size());
        for (FeedKey fileType : src) {
            int type = fileType.getType();
            int iconRes = AddMenuHelper.MenuResources.getIcon(type);
            int titleRes = AddMenuHelper.MenuResources.getTitle(type);
            toItems.add(new FileImportItem(type, AppContext.getString(titleRes), iconRes, null, new ItemClickListener(type)));
        }
        return toItems;
    }

    private String getBinderId() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("current_binder_id");
    }

    /**
     * Extra entries come from the meet session config when REQUEST_FROM is MEET, and otherwise
     * from the chat config of the current binder. With neither source the list is empty. Null
     * entries are skipped.
     */
    private List<FileImportItem> buildExtraEntries() {
        List<FileImportItem> list = new ArrayList<>();
        List<ChatConfig.AddFileEntry> extraEntries = null;

        if (isFromMeet()) {
            meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(
                    LiveMeetManager.getInstance().getSessionKey(),
                    "MeetSessionController");
            if (meetSessionController != null) {
                extraEntries = meetSessionController.getMeetSessionConfig().getExtraAddFileEntries();
            }
        } else if (!TextUtils.isEmpty(getBinderId())) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
            if (chatController != null && chatController.getChatConfig() != null && chatController.getChatConfig().getExtraAddFileEntries() != null) {
                extraEntries = chatController.getChatConfig().getExtraAddFileEntries();
            }
        }

        if (extraEntries != null) {
            for (ChatConfig.AddFileEntry addFileEntry : extraEntries) {
                if (addFileEntry != null) {
                    FileImportItem item = new FileImportItem(getString(addFileEntry.getLabelStringRes()),
                            addFileEntry.getIconDrawableRes(),
                            addFileEntry.getOnClickListener());
                    list.add(item);
                }
            }
        }
        return list;
    }


    /**
     * Quick links are built only when there is a binder id and the request is not from actions.
     * ACD or standard-type binders return an empty list.
     */
    private List<FileImportItem> buildQuickLinkEntries() {
        List<FileImportItem> list = new ArrayList<>();
        List<ChatConfig.AddFileEntry> quickLinks = null;
        if (!TextUtils.isEmpty(getBinderId()) && !isFromActions()) {
            Binder2 binder = new Binder2(getBinderId());
            if (binder.isAcd() || binder.isStandardType()) {
                Log.i("FileImportFragment", "acd binder don't show");
                return list;
            }

            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
            if (chatController != null && chatController.getQuickLinkEntries() != null) {
                quickLinks = chatController.getQuickLinkEntries();
            }

        }
        if (quickLinks != null) {
            for (ChatConfig.AddFileEntry addFileEntry : quickLinks) {
                if (addFileEntry != null) {
                    // Each link becomes a kind 24 row with icon resource 0 and its image URL in
                    // the subtitle slot. That way the adapter sorts it first and loads its icon
                    // through the subtitle lookup. The click listener wraps the link's own
                    // listener.
                    FileImportItem item = new FileImportItem(
                            24,
                            addFileEntry.getLabelString(),
                            0,
                            addFileEntry.getIconImageUrl(),
                            new ItemClickListener(addFileEntry.getOnClickListener(), 24));
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Each isFrom check compares REQUEST_FROM in the arguments with a fixed tag, and returns false
     * when there are no arguments.
     */
    private boolean isFromActions() {
        if (getArguments() == null) {
            return false;
        }

        return "actions".equals(getArguments().getString("REQUEST_FROM"));
    }


    private boolean isFromChat() {
        if (getArguments() == null) {
            return false;
        }

        return "CHAT".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isFromFiles() {
        if (getArguments() == null) {
            return false;
        }

        return "FILES".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isFromMeet() {
        if (getArguments() == null) {
            return false;
        }

        return "MEET".equals(getArguments().getString("REQUEST_FROM"));
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Expects arguments as set by newInstance, since REQUEST_FROM is read here without a null
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isShownAsDialog()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }
        // The same REQUEST_FROM value sets up the presenter's filters and is also passed to
        // setData, which registers the presenter for preference changes.
        String requestFrom = super.getArguments().getString("REQUEST_FROM");
        presenter = new FileImportPresenterImpl(AppContext.getContext(),
                getBinderId(), requestFrom);
        presenter.setData(requestFrom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_import, container, false);
        if (isShownAsDialog()) {
            setDialogGravity();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        // onDestroyView has already detached the view by this point. cleanup releases the binder
        // repository and the preference listener.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // Detaching keeps rebuilds that arrive after the view is gone, such as a preference change
        // or a binder sync, from calling setListItems.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On every start the dialog window is set to full width and content height, with a 60%
        // dim, a transparent background and the dialog animation.
        if (isShownAsDialog()) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams param = window.getAttributes();
            param.dimAmount = 0.6f;
            param.width = WindowManager.LayoutParams.MATCH_PARENT;
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(param);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogAnimation);
        }

        // Each start shows the first row, which is where quick links and kind 40 rows sit after
        // sorting.
        scrollToTop();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        recyclerView = (RecyclerView) v.findViewById(R.id.add_file_recyclerView);
        // In dialog mode the top spacer is made visible and a tap on it dismisses the dialog.
        if (isShownAsDialog()) {
            topSpace = (Space) v.findViewById(R.id.space_top);
            topSpace.setVisibility(View.VISIBLE);
            topSpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before attachView. Attaching makes the presenter call
        // setListItems synchronously, and that call drops the list while the adapter is null.
        adapter = new FileImportAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * For a chat request, a single kind 500 row disables Done when the chat manager does not allow
     * adding files. For any caller, exactly two rows of kinds 500 and 10 do the same. Every other
     * case enables Done. Example: rows [10, 500] with adding disallowed give false, and a third
     * row gives true.
     */
    public void dispatchDoneState(List<FileImportItem> list) {
        if (isFromChat() && list != null && list.size() == 1) {
            FileImportItem actionItem2 = list.get(0);
            if (actionItem2.getKind() == 500) {
                if (!SessionManager.getInstance().getChatManager().isAddFileAllowed()) {
                    if (listener != null) {
                        listener.setDoneEnabled(false);
                    }
                    return;
                }
            }
        }
        // The count includes quick links and extra entries, so any of them takes the list past two
        // and leaves Done enabled.
        if (list != null && list.size() == 2) {
            boolean overSize = false;
            boolean media = false;
            for (FileImportItem item : list) {
                if (item.getKind() == 500) {
                    overSize = true;
                } else if (item.getKind() == 10) {
                    media = true;
                }
            }

            if (overSize && media) {
                if (!SessionManager.getInstance().getChatManager().isAddFileAllowed()) {
                    if (listener != null) {
                        listener.setDoneEnabled(false);
                    }
                    return;
                }
            }
        }
        if (listener != null) {
            listener.setDoneEnabled(true);
        }
    }

    @Override
    public void setListItems(List<FeedKey> items) {
        // Sorts the caller's list in place; when the presenter calls this, that list is the
        // presenter's own items list.
        Collections.sort(items, comparator);
        if (adapter != null) {
            List<FileImportItem> aitems = toImportItems(items);

            // Quick links go first and extra entries last. The adapter's sort then lifts kind 24
            // and kind 40 rows to the front and keeps the rest in this order.
            aitems.addAll(0, buildQuickLinkEntries());
            aitems.addAll(buildExtraEntries());

            // The Done state is worked out from the combined rows, before the adapter sort.
            if (isFromFiles() || isFromChat()) {
                dispatchDoneState(aitems);
            }

            // A fresh array is built each time. notifyDataSetChanged is needed because setItems
            // does not notify.
            adapter.setItems(aitems.toArray(new FileImportItem[0]));
            adapter.sortItems();
            adapter.notifyDataSetChanged();
            scrollToTop();
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String message) {

    }


    /**
     * Read on each click, so a later change applies to the next selection.
     */
    public void setBinderFolder(BinderFolder binderFolder) {
        this.binderFolder = binderFolder;
    }

    /**
     * onActionSelected receives the wrapped listener (null for built-in entries), the action id,
     * the clicked view and the arguments bundle. setDoneEnabled reports whether Done may be
     * pressed.
     */
    public interface FileImportListener {
        void onActionSelected(View.OnClickListener listener, int actionId, View sendingAction, Bundle data);

        void setDoneEnabled(boolean b);
    }

    /**
     * Holds the action id and an optional listener from a quick link or a configured entry. The
     * single-argument constructor passes null.
     */
    private class ItemClickListener implements View.OnClickListener {
        private final int actionId;

        private final View.OnClickListener listener;

        ItemClickListener(int id) {
            this(null, id);
        }

        ItemClickListener(View.OnClickListener listener, int id) {
            this.listener = listener;
            this.actionId = id;
        }

        @Override
        public void onClick(final View v) {
            // This is the fragment's own arguments bundle, changed in place. A folder from an
            // earlier click is removed first, so a null binderFolder leaves no stale folder
            // behind.
            final Bundle args = getArguments();
            if (args.containsKey("BinderFolderVO")) {
                args.remove("BinderFolderVO");
            }
            if (binderFolder != null) {
                BinderFolderVO binderFolderVO = new BinderFolderVO();
                binderFolderVO.copyFrom(binderFolder);
                args.putParcelable("BinderFolderVO", Parcels.wrap(binderFolderVO));
            }

            // Ids 20 and 30 open a popup first and forward the sub-action picked there. Every
            // other id forwards itself at once.
            switch (actionId) {
                case 20:
                    PopupMenu photoGallery = new PopupMenu(getActivity(), v);
                    photoGallery.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each menu pick posts the payload first, then maps photo to 300 and
                            // video to 310. Any other item forwards 0.
                            ItemPayload payload = new ItemPayload(120);
                            payload.setExtras(getArguments());
                            EventBus.getDefault().post(payload);
                            if (FileImportFragment.this.listener != null) {
                                int action = 0;
                                if (item.getItemId() == R.id.photo) {
                                    action = 300;
                                } else if (item.getItemId() == R.id.video) {
                                    action = 310;
                                }
                                FileImportFragment.this.listener.onActionSelected(ItemClickListener.this.listener, action, v, getArguments());
                            }
                            return false;
                        }
                    });
                    photoGallery.inflate(R.menu.menu_addview_gallery);
                    photoGallery.show();
                    break;
                case 30:
                    PopupMenu photoCamera = new PopupMenu(getActivity(), v);
                    photoCamera.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Camera picks follow the same payload-then-listener order, mapping
                            // take photo to 320 and take video to 330.
                            ItemPayload payload = new ItemPayload(120);
                            payload.setExtras(getArguments());
                            EventBus.getDefault().post(payload);

                            if (FileImportFragment.this.listener != null) {
                                int action = 0;
                                if (item.getItemId() == R.id.take_photo) {
                                    action = 320;
                                } else if (item.getItemId() == R.id.take_video) {
                                    action = 330;
                                }
                                FileImportFragment.this.listener.onActionSelected(ItemClickListener.this.listener, action, v, getArguments());
                            }
                            return false;
                        }
                    });
                    photoCamera.inflate(R.menu.menu_addview_camera);

                    // While a meet is in progress, the video item is disabled and its title is
                    // tinted with colorOnSurfaceVariant, falling back to 0 if the attribute is not
                    // found.
                    MenuItem camera = photoCamera.getMenu().findItem(R.id.take_video);
                    if (LiveMeetManager.isMeetInProgress()) {
                        camera.setEnabled(false);
                        SpannableString spanString = new SpannableString(camera.getTitle());
                        spanString.setSpan(
                                new ForegroundColorSpan(MaterialColors.getColor(requireContext(),
                                        R.attr.colorOnSurfaceVariant,
                                        0)),
                                0,
                                spanString.length(),
                                0);
                        camera.setTitle(spanString);
                    }
                    photoCamera.show();
                    break;
                default:
                    // Kind 500 posts no payload. Instead, the presenter's full supported list is
                    // encoded into the arguments under "available-entries".
                    if (actionId != 500) {
                        ItemPayload payload = new ItemPayload(120);
                        payload.setExtras(args);
                        EventBus.getDefault().post(payload);
                    } else {
                        args.putString("available-entries", AppListFragment.encodeEntries(presenter.getItems()));
                    }

                    // Quick links carry the current folder on the clicked view.
                    if (actionId == 24) {
                        v.setTag(R.id.tag_key_1, binderFolder);
                    }

                    if (FileImportFragment.this.listener != null) {
                        // this.listener here is the wrapped entry listener, not the fragment's
                        // FileImportListener.
                        FileImportFragment.this.listener.onActionSelected(this.listener, actionId, v, args);
                    }
                    break;
            }
        }
    }

    /**
     * False when there are no arguments or the flag is absent.
     */
    private boolean isShownAsDialog() {
        return super.getArguments() != null && super.getArguments().getBoolean("show_as_dialog");
    }

    public void setListener(FileImportListener fileImportListener) {
        listener = fileImportListener;
    }
}
