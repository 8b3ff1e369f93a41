/*
 * Hosts a screen that copies an existing conversation into a new one under a name the user types.
 * onCreate unwraps the source binder from the "user_binder" extra and attaches a
 * DuplicateConversationFragment, or picks up the restored one. It also makes this activity the
 * fragment's visibility listener and the presenter's result view. Each visibility callback rereads
 * the fragment's search text as the new name and enables the Create item only when that name is
 * non-empty. Create checks the member total against the board cap and then asks the presenter to
 * copy; onDuplicated opens the new chat, and onError shows a dialog and restores the Create item
 * and fragment searching.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.contacts.ContactsView;
import core.AppContext;
import app.deeplink.MembersCountViewModel;
import app.util.AppViewModelFactory;
import app.util.UserCapUtil;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import conversation.DuplicateConversationFragment;
import conversation.DuplicateConversationPresenter;
import conversation.DuplicateConversationResultView;
import org.parceler.Parcels;

public class DuplicateConversationActivity extends BaseActivity2 implements ContactsView.VisibilityListener, DuplicateConversationResultView {

    private Toolbar toolbar;
    private TextView titleView;
    private ContactsView conversationFragment;
    private DuplicateConversationPresenter duplicatePresenter;

    private UserBinder binder;
    /**
     * Starts empty so updateNextButton can trim it before the fragment has reported any text,
     * which keeps Create disabled until a name is entered.
     */
    private String conversationName = "";
    /**
     * Null until onCreateOptionsMenu runs; updateNextButton checks for that, so it can be called
     * before the menu exists.
     */
    private MenuItem nextItem;
    private Drawable navigationIcon;
    private MembersCountViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_conversation);

        toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(AppContext.getResString(R.string.Duplicate_Conversation));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the toolbar's default navigation icon before onCreateOptionsMenu replaces it with
        // the close icon.
        if (navigationIcon == null) {
            navigationIcon = toolbar.getNavigationIcon();
        }

        if (getIntent().getExtras() != null) {
            // The extra is Parceler-wrapped; if it is missing or not a UserBinderVO, binder stays
            // null and that null is what copyConversation later receives.
            Object obj = Parcels.unwrap(getIntent().getExtras().getParcelable("user_binder"));
            if (obj instanceof UserBinderVO) {
                this.binder = ((UserBinderVO) obj).toUserBinder();
            }
        }

        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on first creation. conversationFragment and the selection listener are assigned on both
        // paths.
        if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) == null) {
            DuplicateConversationFragment duplicateFragment = new DuplicateConversationFragment();
            Bundle bundle = getIntent().getExtras();
            // The fragment gets the same extras as the activity, including the wrapped binder.
            duplicateFragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_fragment, duplicateFragment);
            transaction.commit();
            conversationFragment = duplicateFragment;
            duplicateFragment.setSelectionListener(this);
        } else if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof DuplicateConversationFragment) {
            DuplicateConversationFragment restoredFragment = (DuplicateConversationFragment) getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
            conversationFragment = restoredFragment;
            restoredFragment.setSelectionListener(this);
        }

        duplicatePresenter = new DuplicateConversationPresenter();
        // setView(this) routes the copy result back to onDuplicated or onError.
        duplicatePresenter.initInteractor(null);
        duplicatePresenter.setView(this);

        AppViewModelFactory factory = AppViewModelFactory.getInstance2(AppContext.getInstance().getApplication());
        // Scoped to this activity through the app's factory; getTotalUsers on it supplies the
        // member count for the cap check in onOptionsItemSelected.
        viewModel = ViewModelProviders.of(this, factory).get(MembersCountViewModel.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        toolbar.setNavigationIcon(R.drawable.ic_close);
        getMenuInflater().inflate(R.menu.menu_duplicate_conversation, menu);
        nextItem = menu.findItem(R.id.tv_next);
        // Applies the current name state now, since a name may have been reported before the menu
        // existed.
        updateNextButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.tv_next) {
            // Create does nothing without a fragment or a name and falls through to the default
            // handling.
            if (conversationFragment == null || TextUtils.isEmpty(this.conversationName)) {
                return super.onOptionsItemSelected(item);
            }

            // A progress view replaces the Create item while the copy runs; every failure path
            // sets the action view back to null.
            nextItem.setActionView(R.layout.toolbar_item_progress);

            // Fragment searching is turned off during the copy and turned back on by each failure
            // path so the user can edit and retry.
            conversationFragment.setSearching(false);

            long maxUsers = UserCapUtil.getBoardUsersMax();
            int copiedUsers = viewModel.getTotalUsers();
            // A cap of 0 means no limit. For example, with a cap of 50, a total of 52 shows the
            // limit dialog, undoes the progress state and skips the copy, while a total of 50 goes
            // on to copy.
            if (maxUsers != 0 && copiedUsers > maxUsers) {
                UserCapUtil.showMemberLimitDialog(this, copiedUsers, maxUsers, 0);
                nextItem.setActionView(null);
                conversationFragment.setSearching(true);
                return super.onOptionsItemSelected(item);
            }

            if (duplicatePresenter != null) {
                duplicatePresenter.copyConversation(this.binder, this.conversationName.trim(), conversationFragment.getContacts());
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDuplicated(UserBinder binder) {
        DimenUtil.showToast(this, getString(R.string.Conversation_duplicated_successfully));

        finish();

        new OpenChat(this, null).open(binder);
    }

    @Override
    public void onError(int error, String errorMessage) {
        // Code 120 gets its own dialog and restores the Create item at once, then returns so the
        // generic dialogs below are not shown.
        if (error == 120) {
            UserCapUtil.showMaxParticipantsDialog(this);

            nextItem.setActionView(null);
            conversationFragment.setSearching(true);

            return;
        }

        // Codes 408 and 3000 get the no-connection dialog; any other code gets the generic one,
        // and both restore the Create item only when confirmed.
        if (error == 408 || error == 3000) {
            showErrorDialog(R.string.No_Internet_Connection, R.string.Please_try_again_once_you_have_a_network_connection, R.string.OK);
        } else {
            showErrorDialog(R.string.Something_went_wrong, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, R.string.OK);
        }
    }

    /**
     * The parameters map in order to the title, the message and the single positive button.
     * Confirming clears the progress view and turns fragment searching back on.
     */
    private void showErrorDialog(@StringRes int messageStringRes, @StringRes int confirmStringRes, @StringRes int cancelStringRes) {
        new ColoredAlertDialogBuilder(this)
                .setTitle(messageStringRes)
                .setMessage(confirmStringRes)
                .setPositiveButton(cancelStringRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nextItem.setActionView(null);
                        conversationFragment.setSearching(true);
                    }
                })
                .show();
    }

    private void updateNextButton() {
        if (nextItem == null) {
            return;
        }
        SpannableString spannableString = new SpannableString(AppContext.getResString(R.string.Create));
        // Colour and enabled state both come from the trimmed name, so a name of only spaces gives
        // the disabled colour and a disabled item.
        int colorId = TextUtils.isEmpty(this.conversationName.trim()) ? R.attr.colorOnDisabled : R.attr.colorPrimary;
        // Falls back to transparent when the theme does not resolve the attribute.
        int color = MaterialColors.getColor(this, colorId, Color.TRANSPARENT);
        ForegroundColorSpan spColor = new ForegroundColorSpan(color);
        // The span covers the whole title, from index 0 to its length.
        spannableString.setSpan(spColor, 0, spannableString.length(), 0);

        nextItem.setTitle(spannableString);
        nextItem.setEnabled(!TextUtils.isEmpty(this.conversationName.trim()));
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        // The flag is ignored: every callback rereads the fragment's search text and recomputes
        // the Create state.
        conversationName = conversationFragment.getSearchText().trim();
        updateNextButton();
    }

}
