/*
 * Lets the user build and order the signer list for a signature file, then hands that list to a
 * SignatureView presenter. onCreate reads the arguments (either a workflow binder id with
 * prefilled signees or a plain binderId, plus the edit flag and the file) and creates the
 * presenter, which onViewCreated configures and attaches once the views are bound. The continue
 * button opens a contact picker through resultLauncher. onContactPicked passes the pick to
 * handleContact, directly or after a CheckCallback permission check, and handleContact adds it to
 * the SignerAdapter. The Next menu item sends the adapter's signers to the presenter, which
 * answers through the SignerView callbacks such as showSignatureFile.
 */
package app.esign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.swipemenu.SwipeMenu;
import app.swipemenu.SwipeMenuCreator;
import app.swipemenu.SwipeMenuItem;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.selectmembers.SelectAssigneeFragment;
import app.util.BinderActionUtil;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

import config.AppConfig;
import core.AppContext;

public class SelectSignersFragment extends BaseFragment implements SignerView, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param args this fragment's parameters.
     * @return A new instance of fragment SelectSignersFragment.
     */
    public static SelectSignersFragment newInstance(Bundle args) {
        // Copies the caller's mappings into a fresh Bundle, so later changes to args do not reach
        // this fragment's arguments.
        Bundle bundle = new Bundle();
        bundle.putAll(args);
        SelectSignersFragment f = new SelectSignersFragment();
        f.setArguments(bundle);
        return f;
    }

    private final String TAG = "SelectSignersFragment";
    private TextView signerListTitle;
    private TextView signerOrderSwitchTitle;
    private SwitchMaterial selectSignerSwitch;
    private AppCompatTextView subtitleView;
    private DragableRecyclerView recyclerView;
    private TextView deleteWarningLayout;
    private MaterialButton continueButton;
    private MenuItem nextMenuItem;
    private SignerAdapter adapter;
    /**
     * Shared across the whole lifecycle; onViewCreated assumes onCreate has already created it.
     */
    private SignatureView presenter;
    /**
     * Holds only the binder id set in onCreate; its isStandardType decides whether picked contacts
     * need a permission check.
     */
    private Binder2 binderObject;
    private SignatureFile signatureFile;
    private List<SignatureRequest> signees;
    private String binderId;
    /**
     * True when the arguments carry e_sign_is_edit. It switches the adapter seed, the presenter
     * calls, the leave action and how the signature file is shown.
     */
    private boolean isEdit = false;
    /**
     * Positions from the last drag step; both are reset to 0 when the drag ends.
     */
    private int dragFromPosition;
    private int dragToPosition;
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is started; picker results go to onContactPicked.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onContactPicked);

    /**
     * Builds the picker intent: MXStackActivity hosting SelectAssigneeFragment, with the binder
     * wrapped as a BinderObjectVO and is_create_edit set.
     */
    private Intent createInviteIntent() {
        BinderObject binderObject = new BinderObject(binderId);
        Intent i = new Intent(requireActivity(), MXStackActivity.class);
        i.putExtra("primary_fragment_clazz", SelectAssigneeFragment.class.getName());
        Bundle arg = new Bundle();
        arg.putInt("invite_type", 28);
        arg.putParcelable("BinderObjectVO",
                Parcels.wrap(BinderObjectVO.from(binderObject)));
        arg.putBoolean("is_create_edit", true);
        i.putExtra("primary_fragment_args", arg);
        return i;
    }

    private void initSwitchViews() {
        signerListTitle = mRootView.findViewById(R.id.signer_list_title);
        signerOrderSwitchTitle = mRootView.findViewById(R.id.signer_order_switch_title);
        selectSignerSwitch = mRootView.findViewById(R.id.select_signer_switch);
        // The checked listener drives order display and dragging. The click listener separately
        // marks data as changed, which only a user tap triggers, not setChecked from
        // setSignatureCompleted.
        selectSignerSwitch.setOnCheckedChangeListener(this);
        selectSignerSwitch.setOnClickListener(view ->
                AppConfig.getInstance().setDataChanged(true));
    }

    private void setupRecyclerView() {
        recyclerView = mRootView.findViewById(R.id.select_signers);
        recyclerView.setItemAnimator(null);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(requireContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Any exception thrown during layout is caught and logged, so an inconsistency
                // between adapter and layout state leaves the list as it is instead of crashing
                // the screen.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, "java.lang.IndexOutOfBoundsException: Inconsistency detected");
                }
            }
        };
        recyclerView.setLayoutManager(mLayoutManager);
        // 设置菜单创建器。
        recyclerView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu menu) {
                // The menu has a single Remove item, so menu position 0 in onSwipeMenuItemClick
                // always means remove.
                SwipeMenuItem deleteItem = new SwipeMenuItem(requireContext());
                deleteItem.setBackground(R.color.item_remove_bg);
                deleteItem.setWidth(AppContext.getDimensionPixelSize(R.dimen.dimen_82));
                deleteItem.setText(AppContext.getString(R.string.Remove));
                deleteItem.setTextSize(18);
                deleteItem.setTextColor(MaterialColors.getColor(requireContext(),
                  R.attr.colorSurface, 0));
                menu.addMenuItem(deleteItem);
            }
        });
        // Dragging starts enabled here; onCheckedChanged later ties it to the order switch.
        recyclerView.setSwipeEnable(true);
        recyclerView.setLongPressDragEnabled(true);

        adapter = new SignerAdapter();
        // In edit mode the list is seeded with the binder's users plus its removed users.
        if (isEdit) {
            List<BoardUser> userList = binderObject.getUsers(true);
            userList.addAll(binderObject.getRemovedUsers());
            adapter.setContacts(userList);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemDragListener(new DragableRecyclerView.OnItemDragListener() {
            @Override
            public void onMoved(final RecyclerView recyclerView, final RecyclerView.ViewHolder source,
                          final int from, final RecyclerView.ViewHolder target, final int to,
                          int x, int y) {
                // The adapter is reordered on every drag step, so it already holds the new order
                // when the drag ends.
                dragFromPosition = from;
                dragToPosition = to;
                adapter.moveSigner(dragFromPosition, dragToPosition);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // After the drop, the change is flagged and every row is rebound so each item
                // reflects the new order.
                dragFromPosition = 0;
                dragToPosition = 0;
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundColor(0);
                }
                AppConfig.getInstance().setDataChanged(true);
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                // Swipe-to-dismiss is off; removal goes through the swipe menu instead.
                return false;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onSelectedChanged(RecyclerView.ViewHolder itemView, int actionState) {
                // The holder can be null, so only a real selection gets the drag background.
                if (itemView != null) {
                    itemView.itemView.setBackgroundResource(R.drawable.select_signer_drag_bg);
                }
            }
        });

        recyclerView.setOnSwipedMenuItemClickListener(this::onSwipeMenuItemClick);
    }

    /**
     * Positive action of the add-to-conversation dialog opened in handleContact: it adds the
     * contact and shows the list views.
     */
    private void onRemoveConfirmed(UserBase userBase, DialogInterface dialog, int which) {
        adapter.addSigner(userBase);
        updateViewsVisibility(true);
    }

    private void onSwipeMenuItemClick(int adapterPosition, RecyclerView.Adapter<?> adapter,
                                      SwipeMenu menu, int menuPosition) {
        // The adapter parameter shadows the field, hence this.adapter. When the last signer is
        // removed, the list views hide and Next is disabled.
        if (menuPosition == 0 && this.adapter != null) {
            AppConfig.getInstance().setDataChanged(true);
            this.adapter.removeSigner(adapterPosition);
            if (this.adapter.getSigners().size() == 0) {
                updateViewsVisibility(false);
            }
        }
    }

    private void onContactPicked(@NonNull ActivityResult result) {
        // A cancelled picker, or one without data, changes nothing; handleContact relies on
        // getData() being non-null.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        ArrayList<ContactInfo> contactInfoList = result.getData().getParcelableArrayListExtra("contacts");
        UserBase contact = null;
        // Only the first picked contact is used.
        if (contactInfoList != null && !contactInfoList.isEmpty()) {
            contact = contactInfoList.get(0).getUserObject();
        }
        if (contact == null) {
            return;
        }
        // The session token is cleared on the contact before it is stored as a signer.
        contact.setSessionToken(null);
        // Non-standard binders need an asynchronous permission check. CheckCallback calls
        // handleContact on success or showError on failure, so handleContact runs directly only
        // for standard binders.
        if (!binderObject.isStandardType()) {
            BinderActionUtil.checkAssignPermission(requireActivity(), contact,
                    new CheckCallback(this, result, contact));
            return;
        }
        handleContact(result, contact);
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        // Leaving an edit ends with onSignatureSaved; leaving a new selection returns the
        // presenter to its empty state.
        if (isEdit) {
            presenter.onSignatureSaved();
        } else {
            presenter.showEmptyState();
        }
    }

    private void showCancelDialog() {
        new ColoredAlertDialogBuilder(requireActivity())
                .setTitle(getString(R.string.Cancel_Signature))
                .setMessage(getString(R.string.Are_you_sure_you_want_to_leave_All_changes_will_be_lost))
                .setPositiveButton(R.string.Leave, this::onLeaveConfirmed)
                .setNegativeButton(R.string.Stay, null)
                .show();
    }

    /**
     * visible means the list has signers: the subtitle is hidden, the titles and switch are shown,
     * and Next is enabled. INVISIBLE keeps their layout space. Each field is null-checked because
     * it stays null until onViewCreated or onCreateOptionsMenu binds it.
     */
    private void updateViewsVisibility(boolean visible) {
        if (subtitleView != null) {
            subtitleView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (signerListTitle != null) {
            signerListTitle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (signerOrderSwitchTitle != null) {
            signerOrderSwitchTitle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (selectSignerSwitch != null) {
            selectSignerSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (nextMenuItem != null) {
            updateNextMenu(visible);
        }
    }

    private void updateNextMenu(Boolean enabled) {
        Log.d(TAG, "updateNextMenu: enabled=" + enabled);
        // The title is recolored with a span as well as being enabled or disabled: colorPrimary
        // when enabled, colorOnDisabled otherwise, or 0 if the theme lacks the attribute.
        SpannableString title = new SpannableString(getString(R.string.Next));
        int color;
        if (enabled) {
            color = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0);
        } else {
            color = MaterialColors.getColor(requireContext(), R.attr.colorOnDisabled, 0);
        }
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        nextMenuItem.setEnabled(enabled);
        nextMenuItem.setTitle(title);
    }

    /**
     * Package-private so CheckCallback can call it. There are three outcomes. A contact whose user
     * id already matches a signer is added straight away. A contact that is not a board member
     * waits for the add-to-conversation dialog. A board member is added at once, after a
     * team-member notice if is_team_board_member is set. For example, picking user id u1 when u1
     * is already listed takes the first branch whatever the flags say.
     */
    final void handleContact(@NonNull ActivityResult result, UserBase contact) {
        AppConfig.getInstance().setDataChanged(true);
        // Both flags come from the picker's result intent and default to false when absent.
        boolean isBoardMember = result.getData().getBooleanExtra("is_board_member", false);
        boolean isTeamBoardMember = result.getData().getBooleanExtra("is_team_board_member", false);

        List<UserBase> users = adapter.getSigners();
        boolean signerExists = false;
        if (users != null) {
            for (UserBase user : users) {
                // Matched by user id, not object identity; the contact's getUserId() must be
                // non-null.
                if (contact.getUserId().equals(user.getUserId())) {
                    signerExists = true;
                    break;
                }
            }
        }

        if (signerExists) {
            adapter.addSigner(contact);
            updateViewsVisibility(true);
        } else if (!isBoardMember) {
            UiUtils.showAddToConversationDialog(requireActivity(),
                    (dialog, which) -> onRemoveConfirmed(contact, dialog, which));
        } else {
            if (isTeamBoardMember) {
                UiUtils.showTeamMemberAddedDialog(requireContext());
            }
            adapter.addSigner(contact);
            updateViewsVisibility(true);
        }
    }

    @Override
    public void showSelfSignPrompt() {
        // Copies the binder and file into parcelable VOs and opens MXSignActivity with
        // SignatureInitialsFragment in sign-now mode, for a result on this fragment.
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderObject);
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(signatureFile);
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        args.putBoolean("key_sign_now", true);
        DimenUtil.startFragmentForResult(getHostActivity(), this, 139, MXSignActivity.class,
                SignatureInitialsFragment.class.getName(), args);
    }

    @Override
    public void showSignatureFile(String binderId, SignatureFile signatureFile) {
        // In edit mode the file screen is pushed as a back-stack fragment, so back returns here.
        // The parameters describe the new file, while this.binderId and this.signatureFile
        // identify the original being edited.
        if (isEdit) {
            Bundle args = new Bundle();
            // Workflow ids are forwarded unchanged; they are null when the fragment was not
            // started from a workflow.
            args.putString("workflow_binder_id", getArguments().getString("workflow_binder_id"));
            args.putString("workflow_step_id", getArguments().getString("workflow_step_id"));
            args.putString("mock_signature_id",
                    getArguments().getString("mock_signature_id"));

            args.putString("binderId", binderId);
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.copyFrom(signatureFile);
            args.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
            args.putString("edit_org_binder_id", this.binderId);
            args.putString("edit_org_signature_id", this.signatureFile.getId());
            args.putBoolean("e_sign_is_edit", true);

            SignatureFileFragment f = SignatureFileFragment.newInstance(args);

            getParentFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, f, "edit_esign")
                    .addToBackStack(null)
                    .commit();
        } else {
            // Outside edit mode the file opens in its own ESignActivity.
            Intent i = ESignActivity.newIntent(requireActivity(), binderId, signatureFile, 1);
            startActivity(i);
        }
    }

    @Override
    public void setSignatureCompleted(boolean isCompleted) {
        // Setting the switch fires onCheckedChanged when the state differs, which updates
        // ordering, dragging and the presenter.
        updateViewsVisibility(true);

        if (selectSignerSwitch != null) {
            selectSignerSwitch.setChecked(isCompleted);
        }
        if (continueButton != null) {
            continueButton.setEnabled(true);
        }
    }

    @Override
    public void showSaveResult(boolean success) {
    }

    @Override
    public void showSigners(List<UserBase> users) {
        // Ignored until setupRecyclerView has created the adapter.
        if (adapter != null) {
            adapter.setSigners(users);
        }
    }

    @Override
    public void showSignatureDone() {
        requireActivity().finish();
    }

    @Override
    public void showError(boolean isNetworkError) {
        // isNetworkError picks both the title and the message strings; Retry asks the presenter to
        // reload.
        String title = AppContext.getString(isNetworkError ? R.string.No_Internet_Connection : R.string.Something_went_wrong);
        String message = AppContext.getString(isNetworkError ? R.string.Please_try_again_once_you_have_a_network_connection :
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);

        new ColoredAlertDialogBuilder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.reload();
                    }
                })
                .show();
    }

    @Override
    public void showDeleteSuccess() {
        requireActivity().finish();
    }

    @Override
    public void showNetworkError() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One switch controls three things: order display in the rows, long-press dragging, and
        // the presenter's setLoading flag.
        if (adapter != null) {
            adapter.setOrderVisible(isChecked);
            adapter.notifyDataSetChanged();
        }
        if (recyclerView != null) {
            recyclerView.setLongPressDragEnabled(isChecked);
        }
        if (presenter != null) {
            presenter.setLoading(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the continue button is registered with this listener.
        if (v.getId() == R.id.select_signer_continue) {
            resultLauncher.launch(createInviteIntent());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments() is assumed non-null, since newInstance always sets it. A workflow start
        // takes the binder id from workflow_binder_id and converts any prefilled signees into
        // SignatureRequests; otherwise binderId is read directly.
        if (getArguments().containsKey("workflow_binder_id")) {
            // startup by workflow
            binderId = getArguments().getString("workflow_binder_id");
            List<BinderSigneeVO> binderSignees =
                    (List<BinderSigneeVO>) Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (binderSignees != null && !binderSignees.isEmpty()) {
                signees = new ArrayList<>(binderSignees.size());
                for (BinderSigneeVO item : binderSignees) {
                    SignatureRequest signee = item.toBinderSignee();
                    signees.add(signee);
                }
            }
        } else {
            binderId = getArguments().getString("binderId");
        }
        isEdit = getArguments().getBoolean("e_sign_is_edit", false);

        // Without a BinderFileVO argument, signatureFile stays null and is passed to the presenter
        // as null.
        BinderFileVO file = (BinderFileVO) Parcels.unwrap(this.getArguments().getParcelable("BinderFileVO"));
        if (file != null) {
            signatureFile = file.toSignatureFile();
        }

        binderObject = new Binder2();
        binderObject.setObjectId(binderId);

        presenter = new SignerPresenter();
        presenter.setData(binderObject);

        // Prefilled workflow signees reach the presenter before any view exists.
        if (signees != null) {
            presenter.showBinders(signees);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops items added by the host, so only this fragment's menu shows; Next
        // starts disabled until a signer is added.
        menu.clear();
        inflater.inflate(R.menu.menu_new_action, menu);
        nextMenuItem = menu.findItem(R.id.menu_item_next);
        updateNextMenu(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.select_signers_fragment, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter outlives view recreation: onDestroyView only detaches it, and only here is
        // it cleaned up and released.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_next) {
            // Disabled users in the list block Next: the warning is shown instead of sending the
            // signers to the presenter.
            if (adapter != null && adapter.hasDisabledUsers()) {
                deleteWarningLayout.setVisibility(View.VISIBLE);
            } else if (presenter != null){
                presenter.showSigners(adapter.getSigners());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The toolbar becomes the host's action bar with an up arrow; its navigation click asks
        // for confirmation before leaving.
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_select_signers);
        if (null != getHostActivity()) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        setupRecyclerView();
        initSwitchViews();
        subtitleView = mRootView.findViewById(R.id.select_signer_subtitle);
        continueButton = mRootView.findViewById(R.id.select_signer_continue);
        continueButton.setOnClickListener(this);
        deleteWarningLayout = mRootView.findViewById(R.id.delete_warning_layout);

        // Presenter setup runs after all views are bound. attachView comes last, after the file
        // has been handed over with showSignatureFile in edit mode or showSignature otherwise.
        presenter.setSignAllowed(isEdit);
        if (isEdit) {
            presenter.showSignatureFile(signatureFile);
        } else {
            presenter.showSignature(signatureFile);
        }
        presenter.attachView(this);
    }

    private void onNavigationClick(View v) {
        showCancelDialog();
    }
}
