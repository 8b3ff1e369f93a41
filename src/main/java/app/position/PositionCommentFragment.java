/*
 * Runs the screen for one comment pinned at a point on a page, listing its replies below a header
 * row that draws the page, the point and the comment text. When the arguments carry an "x" key,
 * the screen starts as a new comment. In that case createPresenter hands the page and point to
 * PositionCommentPresenter, and createFlowHelper gives the header an empty CommentPosition. Once
 * the presenter reports the created comment through showSummary, the title switches to its number.
 * Long-pressing the header offers copy, edit and delete, gated by ownership, edit rights and
 * expiry windows; reply menu items copy, edit or delete a reply. Edits are routed by editMode into
 * sendEditedMessage, which picks the presenter call.
 */
package app.position;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.mepsdk.R;

import app.binder.files.AbsFlowDetailsFragment;
import app.binder.model.CommentPosition;
import app.binder.model.FeedItem;
import app.config2.ConfigManager;
import app.util.BinderUtil;
import app.util.ExpiryTimeUtil;
import app.util.ClipboardUtil;
import chat.feed.DecoratedFeed;

import java.util.List;

public class PositionCommentFragment extends AbsFlowDetailsFragment<PositionCommentPresenter, CommentPosition, PositionCommentViewHolder> implements PositionCommentView {
    public static final String TAG = PositionCommentFragment.class.getSimpleName();

    /**
     * Group id given to each header menu item added in populateContextMenu; onContextItemSelected
     * uses it to keep these items apart from the reply menu items.
     */
    private static final int CONTEXT_MENU_ID_POSITION = 20;
    private static final int MENU_ID_POSITION_COPY = 1014;
    private static final int MENU_ID_POSITION_EDIT = 1015;
    private static final int MENU_ID_POSITION_DELETE = 1016;
    private static final int MENU_ID_FEED_COPY = 1017;
    private static final int MENU_ID_FEED_EDIT = 1018;
    private static final int MENU_ID_FEED_DELETE = 1019;
    /**
     * Values for the inherited editMode: sendEditedMessage treats MODE_EDIT_POSITION_COMMENT as an
     * edit of the header comment and any other value as an edit of a reply.
     */
    private static final int MODE_EDIT_POSITION_COMMENT = 3;
    private static final int MODE_EDIT_COMMENT_REPLY = 4;
    /**
     * Tag given to the delete confirmation, so onClickPositive can tell it apart from other
     * dialogs that share this fragment as listener.
     */
    private static final String TAG_DELETE_POSITION_COMMENT = "tag_delete_position_comment";

    /**
     * A null message counts as not owned, which keeps Edit and Delete out of the header menu while
     * no comment is loaded.
     */
    private boolean isOwnComment(BinderMessage commentPosition) {
        if (commentPosition == null) {
            return false;
        }
        return commentPosition.getActor().isMyself();
    }

    /**
     * Copy puts the header comment's title text on the clipboard. Edit records the header comment
     * and mode 3 before enterEditMode, so the later sendEditedMessage updates the header comment
     * rather than a reply. Delete only asks for confirmation.
     */
    private void handleContextItem(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_ID_POSITION_COPY: {
                String comment = BinderUtil.getTitle(entity);
                ClipboardUtil.copyToClipboard(getAttachedActivity(), comment);
                break;
            }
            case MENU_ID_POSITION_EDIT:
                editingFeed = entity;
                editMode = MODE_EDIT_POSITION_COMMENT;
                enterEditMode();
                break;
            case MENU_ID_POSITION_DELETE:
                showDeleteDialog();
                break;
        }
    }

    /**
     * The fragment is the positive listener, so tapping Delete lands in onClickPositive, where the
     * dialog tag leads to presenter.deletePositionComment.
     */
    private void showDeleteDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getAttachedActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Comment));
        builder.setMessage(getResources().getString(R.string.All_the_replies_to_this_comment_will_be_deleted_as_well));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        super.showDialog(builder.create(), TAG_DELETE_POSITION_COMMENT);
    }

    /**
     * A missing comment, or one with an empty id, is not yet created, so the title and input hint
     * read as a new comment. Otherwise the title is the comment's index as text: index 4 gives the
     * title "4".
     */
    private void updateToolbarTitle() {
        if (toolbar != null) {
            if (entity == null || TextUtils.isEmpty(entity.getId())) {
                toolbar.setTitle(R.string.new_comment);
                if (inputBoxHelper != null) {
                    inputBoxHelper.setHint(R.string.Add_a_comment);
                }
                // FlowView.setRefreshing is the pin message; the loading state is showLoading.
                showLoading();
            } else {
                toolbar.setTitle(String.valueOf(entity.getPositionCommentIndex()));
            }
        }
    }

    /**
     * Uses the reply stored by the reply Edit menu item and sends no mentions. It then clears the
     * selection so a stale reply is not edited again.
     */
    public void saveEditedComment(String comment) {
        presenter.updateComment(selectedFeed, comment, null);
        selectedFeed = null;
    }

    @Override
    protected boolean showAddFileButton() {
        return false;
    }

    @Override
    protected void initExtraViews() {
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar_flow_detail);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitleTextAppearance(getContext(), R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAttachedActivity() != null) {
                    getAttachedActivity().onBackPressed();
                }
            }
        });
        // Runs only after the toolbar field is assigned, because updateToolbarTitle does nothing
        // while it is null.
        updateToolbarTitle();
    }

    @Override
    protected void populateContextMenu(ContextMenu menu, View v,
                                       ContextMenu.ContextMenuInfo menuInfo) {
        // Copy depends only on the copy setting, so it also appears for other people's comments.
        if (isCopyEnabled()) {
            menu.add(CONTEXT_MENU_ID_POSITION, MENU_ID_POSITION_COPY, 0, getString(R.string.Copy));
        }
        // Edit and Delete need the user's own comment and edit rights. Edit also needs an unshared
        // comment inside the modify expiry window. Delete uses a separate delete expiry window, so
        // one option can remain after the other is gone.
        if (isOwnComment(entity) && canEditBinder()) {
            if (!BinderUtil.isShared(entity) && BinderUtil.isCreatedWithin(entity, ExpiryTimeUtil.getEffectiveModifyExpireTime(chatConfig))) {
                menu.add(CONTEXT_MENU_ID_POSITION, MENU_ID_POSITION_EDIT, 0, getString(R.string.Edit));
            }
            if (BinderUtil.isCreatedWithin(entity, ExpiryTimeUtil.getEffectiveDeleteExpireTime(chatConfig))) {
                menu.add(CONTEXT_MENU_ID_POSITION, MENU_ID_POSITION_DELETE, 0, getString(R.string.Delete));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Header items are handled here, yet every item still reaches super, and super's result is
        // returned.
        if (item.getGroupId() == CONTEXT_MENU_ID_POSITION) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onFeedMenuItemExtra(MenuItem item, DecoratedFeed feed) {
        // The reply's own message comes from the feed; Copy uses its title text, as the header
        // copy does.
        BinderMessage commentPosition = feed.getFeed().getPageComment();
        switch (item.getItemId()) {
            case MENU_ID_FEED_COPY:
                String comment = BinderUtil.getTitle(commentPosition);
                ClipboardUtil.copyToClipboard(getAttachedActivity(), comment);
                break;
            case MENU_ID_FEED_EDIT:
                // The feed is kept for saveEditedComment and the message for the edit box; mode 4
                // routes the result to the reply path.
                selectedFeed = feed.getFeed();
                editingFeed = commentPosition;
                editMode = MODE_EDIT_COMMENT_REPLY;
                enterEditMode();
                break;
            case MENU_ID_FEED_DELETE:
                // A config flag decides between asking first and deleting at once through
                // deleteFeed, which goes to presenter.deleteComment.
                if (ConfigManager.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyDialog(feed.getFeed());
                } else {
                    deleteFeed(feed.getFeed());
                }
                break;
        }
    }

    @Override
    public void showNewItems(List<BinderFeed> items) {
        super.showNewItems(items);
    }

    public void updatePositionComment(String comment) {
        presenter.updatePositionComment(comment);
    }

    @Override
    protected void sendEditedMessage() {
        // Mode 3 sends the input text to presenter.updatePositionComment; every other mode is
        // treated as a reply edit through saveEditedComment.
        if (editMode == MODE_EDIT_POSITION_COMMENT) {
            if (messageInput == null) {
                return;
            }
            String comment = messageInput.getText().toString();
            updatePositionComment(comment);
        } else {
            String comment = messageInput.getText().toString();
            saveEditedComment(comment);
        }
    }

    @Override
    protected void deleteFeed(BinderFeed feed) {
        presenter.deleteComment(feed);
    }

    @Override
    protected PositionCommentViewHolder createFlowHelper() {
        // The header is inflated without a parent, so RecyclerView layout params are set by hand:
        // full width, with height wrapping its content.
        View headerView = LayoutInflater.from(getAttachedActivity()).inflate(R.layout.layout_position_details, null, false);
        headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        PositionCommentViewHolder holder = new PositionCommentViewHolder(getContext(), headerView, this);
        // Arguments are passed before setItem, since setItem reads them to choose the page and
        // point.
        holder.setArgs(getArguments());
        // An "x" argument marks a new comment at a tapped spot. The holder gets an empty
        // CommentPosition, so setItem takes the page and coordinates from the arguments.
        if (getArguments().containsKey("x")) {
            holder.setItem(new CommentPosition());
        }
        return holder;
    }

    @Override
    protected PositionCommentPresenter createPresenter() {
        PositionCommentPresenter presenter = new PositionCommentPresenter();
        Bundle args = getArguments();
        // x and y arrive as floats and are cut to ints, as the header row also cuts them: 120.7
        // becomes 120.
        if (args != null && args.containsKey("x")) {
            // A new comment: the page and point come from the arguments, as the header row takes them.
            BinderPage page = new BinderPage();
            page.setObjectId(args.getString("binderId"));
            page.setId(args.getString("pageId"));
            presenter.setNewCommentPosition(page, (int) args.getFloat("x"), (int) args.getFloat("y"));
            // no flow exists yet to name the binder (showPreview sets it from a loaded flow)
            binder = new Binder2(page.getObjectId());
        }
        return presenter;
    }

    @Override
    public void showPreview(FeedItem feedItem) {
        // The title is refreshed after the base class has shown the loaded flow, since the comment
        // may now have an id.
        super.showPreview(feedItem);
        updateToolbarTitle();
    }

    /** The new comment is made: the screen goes on as its thread (its number as title, the comment above). */
    @Override
    public void showSummary(com.belrazo.binder.model.entity.EntityBase object) {
        super.showSummary(object);
        updateToolbarTitle();
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // The base class handles its own dialogs first; only the tag set in showDeleteDialog leads
        // to deleting the header comment.
        super.onClickPositive(dialog);
        if (TAG_DELETE_POSITION_COMMENT.equals(dialog.getTag())) {
            presenter.deletePositionComment();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (feedAdapter != null) {
            feedAdapter.setOffsetByHeader(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
