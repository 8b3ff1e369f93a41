/*
 * Shows one text message in a detail screen and builds its options menu from what the current user
 * may do with it. Menu choices either go to TextMessageDetailPresenter or open other screens: the
 * edit fragment, the forward picker or a delete dialog. The presenter reports back through the
 * MessageDetailView methods. onCreate reads the message's feed and hands it to the presenter.
 * updateMessageText, which the edit fragment calls, reads that feed, so onCreate must run first.
 * Menu changes take effect through invalidateOptionsMenu, which makes the activity call
 * onCreateOptionsMenu again.
 */
package app.textmessage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config2.ConfigManager;
import core.AppContext;
import app.binder.model.FeedItem;
import app.binder.files.AbsFlowDetailsFragment;
import app.forward.ForwardBinderFragment;
import app.board.SessionManager;
import app.util.BinderUtil;
import app.util.BinderUtil2;
import app.util.ClipboardUtil;
import app.util.DateTimeUtils;
import app.util.LinkPreviewUtils;
import app.util.SnackbarUtil;
import app.util.UserNameUtil;

public class TextMessageDetailFragment extends AbsFlowDetailsFragment<TextMessageDetailPresenter, BinderMessage, CommentMessageView>
        implements MessageDetailView, CommentMessageView.OnContentClickListener {
    public static final String TAG = TextMessageDetailFragment.class.getSimpleName();
    /**
     * Feed of the shown message, read once in onCreate. onContentClick ignores clicks while it is
     * null, and updateMessageText reads its board comment.
     */
    private BinderFeed binderFeed;
    /**
     * Set in onViewCreated only when the host is an AppCompatActivity. Until then showLoading
     * leaves the toolbar untouched.
     */
    private ActionBar actionBar;

    public TextMessageDetailFragment() {
        super();
    }

    /**
     * Returns the preview JSON to store with edited text, or "" when link previews are off or the
     * text holds no URL.
     */
    private String buildLinkPreviewJson(String newText, BinderMessage binderMessage) {
        if (SessionManager.getInstance().getFeatureConfig().isLinkPreviewEnabled()) {
            String url = LinkPreviewUtils.extractFirstUrl(newText);
            if (!TextUtils.isEmpty(url)) {
                if (binderMessage != null && !TextUtils.isEmpty(binderMessage.getUrlPreview())) {
                    try {
                        LinkPreviewUtils.LinkPreview linkPreview = new com.google.gson.Gson().fromJson(binderMessage.getUrlPreview(), LinkPreviewUtils.LinkPreview.class);
                        // The existing preview is reused only when its stored url equals
                        // upgradeToHttps of the first URL in the new text. The message keeps its
                        // preview when the link is unchanged.
                        if (TextUtils.equals(linkPreview.getUrl(), LinkPreviewUtils.upgradeToHttps(url))) {
                            return binderMessage.getUrlPreview();
                        }
                    } catch (Exception e) {
                        // A parse failure is only logged, and control falls through to build a
                        // fresh preview.
                        Log.e(TAG, "to json error");
                    }
                }
                // Fresh preview with only the url and the current time, e.g. url X at millis T
                // gives { "url": "X", "timestamp": T}.
                return "{ \"url\": \"" + url + "\", \"timestamp\": " + System.currentTimeMillis() + "}";
            }
        }

        return "";
    }

    private boolean isMyMessage(BinderMessage binderMessage) {
        // A null message counts as not mine, so the Edit and Delete items are left out.
        return binderMessage != null && binderMessage.getActor().isMyself();
    }

    /**
     * handle comment menu item
     */
    private void handleMenuItem(MenuItem item) {
        // Item ids here match those added in group 20 by onCreateOptionsMenu. Any other id does
        // nothing.
        switch (item.getItemId()) {
            case 1025:
                ((TextMessageDetailPresenter) presenter).deleteLinkPreview();
                break;
            case 1001:
                if (entity != null) {
                    BinderMessage message = (BinderMessage) entity;
                    TextMessageEditFragment f = new TextMessageEditFragment();
                    // The edit screen calls back into this fragment as its target. Edit type 2
                    // falls through to the branch in submitEdit that calls updateMessageText.
                    f.setTargetFragment(this, 0);
                    Bundle args = new Bundle();
                    args.putString("flow_text_message", BinderUtil.getTitle(message));
                    args.putInt("flow_edit_type", 2);
                    DimenUtil.showFragment(getHostActivity(), f, args, true, TextMessageEditFragment.TAG);
                }
                break;
            case 1026:
                // The last argument asks to pin when there is no pin yet and to unpin when there
                // is one, so each selection toggles the state.
                presenter.setPinned("comment", entity.getId(), TextUtils.isEmpty(entity.getPin()));
                break;
            case 1003:
                if (entity != null) {
                    // Copies the message description, not the rich or plain text that the forward
                    // action uses.
                    String comment = BinderUtil.getDescription((BinderMessage) entity);
                    ClipboardUtil.copyToClipboard(getHostActivity(), comment);
                }
                break;
            case 1004:
                if (entity != null) {
                    BinderMessage binderMessage = (BinderMessage) entity;
                    String text = null;
                    // Rich text wins when present, and plain text is the fallback for forwarding.
                    if (!TextUtils.isEmpty(binderMessage.getRichText())) {
                        text = binderMessage.getRichText();
                    } else {
                        text = binderMessage.getText();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("show_create_binder", ConfigManager.getInstance().isEnabled(R.bool.enable_create_binder));
                    bundle.putBoolean("show_current_binder", false);
                    // The picker hides the binder named here (the message's own conversation).
                    bundle.putString("sourceBoardId", binderMessage.getObjectId());
                    bundle.putString("data", text);
                    if (SessionManager.getInstance().getFeatureConfig().isLinkPreviewEnabled()) {
                        // The preview is forwarded only while the link preview feature is on.
                        // Otherwise the presenter reads no url_preview and sends null.
                        bundle.putString("url_preview", binderMessage.getUrlPreview());
                    }
                    // 179 is the same payload type that
                    // TextMessageDetailPresenter.onSubscribeEvent acts on. It reads back the
                    // "data" and "url_preview" keys set above.
                    bundle.putInt("action_id", 179);
                    DimenUtil.startFragmentActivity(getHostActivity(), BinderNavigator.getActivityClass(8), ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
                }
                break;
            case 1002:
                // Config chooses between asking first and deleting right away through
                // onDeleteBaseObject.
                if (ConfigManager.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteDialog();
                } else {
                    onDeleteBaseObject();
                }
                break;
        }
    }

    private void showDeleteDialog() {
        if (entity == null) {
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        String title = AppContext.getString(R.string.Delete_Message);
        String message = AppContext.getString(R.string.Delete_this_message_and_any_associated_replies);
        builder.setTitle(title);
        builder.setMessage(message);
        // This fragment is the listener for both buttons. The extras below carry the ids of the
        // message to delete.
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", entity.getObjectId());
        bundle.putString("itemId", entity.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "delete_base_obj_dlg");
    }

    /**
     * handle clicks on card buttons
     */
    @Override
    public void onContentClick(View view) {
        if (binderFeed == null) return;
        Log.e(TAG, "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
        String button_type = (String) view.getTag(R.id.tag_key_1);
        String button_text = (String) view.getTag(R.id.tag_key_2);
        String callback_id = (String) view.getTag(R.id.tag_key_3);
        String chat_binder_id = (String) view.getTag(R.id.tag_key_4);
        if ("bot_account_link".equals(button_type)) {
            if (presenter != null) {
                ((TextMessageDetailPresenter) presenter).removeLinkPreview(binderFeed);
            }
        } else if ("bot_postback".equals(button_type)) {
            if (presenter != null) {
                ((TextMessageDetailPresenter) presenter).sendBotPostback(binderFeed, callback_id,
                        button_text, chat_binder_id, AppContext.getInstance().getServerUrl());
            }
        } else if ("callback".equals(button_type)) {
            // callback buttons are not handled here
        }
    }

    @Override
    public void onRecordingCancelled() {
        // Discarding a recording tells the presenter to clear its activity.
        Log.i(TAG, "onDiscardRecording");
        if (presenter != null) {
            ((TextMessageDetailPresenter) presenter).clearActivity();
        }
    }

    @Override
    protected CommentMessageView createFlowHelper() {
        // mRootView is assigned here and later anchors the snackbar in onLinkPreviewRemoved.
        mRootView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_text_message_details, null, false);
        // The fragment is passed twice, filling two of the helper's collaborator slots, so click
        // events reach onContentClick.
        return new CommentMessageView(this.getContext(), mRootView, this, this, null, null);
    }

    @Override
    public void onLinkPreviewRemoved() {
        // Rebuilds the options menu before confirming with a snackbar whose duration argument is
        // 0.
        getHostActivity().invalidateOptionsMenu();
        SnackbarUtil.showResourceSnackbar(mRootView, R.string.Link_preview_removed_successfully, 0);
    }

    public void updateMessageText(String newText) {
        // binderFeed must already be set by onCreate. The message's current preview is passed so an
        // unchanged link keeps it.
        String linkPreview = buildLinkPreviewJson(newText, binderFeed.getBoardComment());
        // With no presenter the edit is dropped silently.
        if (presenter != null) {
            ((TextMessageDetailPresenter) presenter).updateComment(binderFeed, newText, linkPreview, null);
        }
    }

    @Override
    public void onLinkPreviewRemoveFailed() {
        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(getHostActivity());
        builder.setTitle(R.string.Unable_to_remove_link_preview).setMessage(R.string.We_couldnt_remove_the_link_preview_but_retrying_may_solve_the_issue);
        // Retry calls deleteLinkPreview again, so each failed attempt brings this dialog back
        // until a retry works or the user dismisses it.
        builder.setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TextMessageDetailPresenter) presenter).deleteLinkPreview();
            }
        }).show();
    }

    @Override
    protected void onDeleteBaseObject() {
        // The presenter returns without action when it has no base object.
        if (presenter != null) {
            ((TextMessageDetailPresenter) presenter).deleteComment();
        }
    }

    @Override
    public void showLoading() {
        // Called again at the end of onViewCreated, because actionBar is still null before that
        // and these calls have no effect.
        if (entity != null && actionBar != null) {
            BinderMessage boardComment = (BinderMessage) entity;
            // The title shows the sender's display name as seen in this binder, and the subtitle
            // shows the formatted creation time.
            String name = UserNameUtil.getDisplayNameForConversation(boardComment.getActor(), binder);
            actionBar.setTitle(name);
            actionBar.setSubtitle(DateTimeUtils.formatDateOrTime(entity.getCreatedTime()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter needs the feed to match ids in onBindersUpdated and onBindersRemoved.
        binderFeed = getBinderFeed();
        if (presenter != null && binderFeed != null) {
            ((TextMessageDetailPresenter) presenter).setBinder(binderFeed);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Restricted messages get neither Copy to nor Copy, and the Edit check below also excludes
        // them.
        if (!BinderUtil.isRestricted(entity)) {
            if (canForwardMessage()) {
                menu.add(20, 1004, 0, getString(R.string.Copy_to));
            }
            if (isCopyEnabled()) {
                menu.add(20, 1003, 0, getString(R.string.Copy));
            }
        }

        // Modify and delete use separate windows from chatConfig. A message can stay deletable
        // after it can no longer be edited, or the other way round.
        boolean isModifyUnlimited = BinderUtil.isCreatedWithin(entity, BinderUtil2.getEffectiveModifyExpireTime(chatConfig));
        boolean isDeleteUnlimited = BinderUtil.isCreatedWithin(entity, BinderUtil2.getEffectiveDeleteExpireTime(chatConfig));
        // Edit needs all four: binder edit rights, own message, no restriction, and creation
        // inside the modify window.
        if (canEditBinder() && isMyMessage(entity) && !BinderUtil.isRestricted(entity) && isModifyUnlimited) {
            menu.add(20, 1001, 0, getString(R.string.Edit));
        }
        if (BinderUtil.canPin(binder)) {// check if can pin
            // The label follows the current pin state, matching the toggle in handleMenuItem.
            menu.add(20, 1026, 0, getString(!TextUtils.isEmpty(entity.getPin()) ? R.string.Unpin : R.string.Pin));
        }

        if (BinderUtil.canManage(entity)) {
            menu.add(20, 1025, 0, getString(R.string.Remove_Link_Preview));
        }
        // Delete does not check restriction, so a restricted own message can still be deleted
        // inside the delete window.
        if (canEditBinder() && isMyMessage(entity) && isDeleteUnlimited) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this fragment's own items in group 20 are handled here. Every item still goes on to
        // super, whose return value is used.
        if (item.getGroupId() == 20) {
            handleMenuItem(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (inputBoxHelper != null) {
            inputBoxHelper.setHint(R.string.Write_a_reply);
        }
        MaterialToolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar_flow_detail);
        toolbar.setVisibility(View.VISIBLE);

        FragmentActivity activity = getHostActivity();
        // The toolbar becomes the action bar, and the options menu is turned on, only for
        // AppCompat hosts.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A space is a blank placeholder until showLoading fills in the name and time.
                actionBar.setTitle(" ");
                actionBar.setSubtitle(" ");
            }
            setHasOptionsMenu(true);
        }
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
            }
        });
        // Taps on the toolbar's second and third child views open the sender's profile once a
        // message is loaded.
        toolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entity != null) {
                    openUserProfile(entity.getActor());
                }
            }
        });
        toolbar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entity != null) {
                    openUserProfile(entity.getActor());
                }
            }
        });

        // Title and subtitle use the theme's colorOnSurface so they stay readable on the toolbar
        // background.
        toolbar.setTitleTextColor(MaterialColors.getColor(toolbar, R.attr.colorOnSurface));
        toolbar.setSubtitleTextColor(MaterialColors.getColor(toolbar, R.attr.colorOnSurface));

        // A message opened without a flow (from the chat) is shown as the summary of its feed.
        if (entity == null && binderFeed != null && binderFeed.getBoardComment() != null) {
            // After the summary is shown, the feed is handed to the presenter again.
            showSummary(binderFeed.getBoardComment());
            ((TextMessageDetailPresenter) presenter).setBinder(binderFeed);
        }
        showLoading();
    }

    @Override
    public void showPreview(FeedItem item) {
        // Once the base preview is shown, the presenter starts loading all binders so it can get
        // update and removal callbacks.
        super.showPreview(item);
        if (presenter != null) {
            ((TextMessageDetailPresenter) presenter).subscribeFeeds();
        }
    }

    @Override
    public void stopVoiceRecord() {
        super.stopVoiceRecord();
        // Only the view holder at adapter position 0 is checked. The instanceof test also rules
        // out null.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
        if (viewHolder != null && viewHolder instanceof CommentMessageView) {
            ((CommentMessageView) viewHolder).cancelAudio();
        }
    }

    @Override
    protected void updateInputBoxVisibility() {
        // With workflow disabled the reply input box is hidden completely, and the base visibility
        // rules are skipped.
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_work_flow)) {
            super.updateInputBoxVisibility();
        } else {
            if (inputBoxLayout != null) {
                inputBoxLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected TextMessageDetailPresenter createPresenter() {
        return new TextMessageDetailPresenter();
    }

    @Override
    public void refreshMenu() {
        // Makes the activity call onCreateOptionsMenu again, so items recompute from current
        // permissions and pin state.
        getHostActivity().invalidateOptionsMenu();
    }

    @Override
    protected void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return super.onContextItemSelected(item);
    }
}
