/*
 * Binds one FileItem to a list row or tile and turns taps on that row into SelectFilesItemListener
 * callbacks or selection changes. The constructor looks up the optional child views once and
 * registers the holder as their click listener, because different layouts contain different
 * subsets of those views. bindItem stores the item and view mode, then sets the name, page count,
 * modified text, checkbox and selection background, info button, and folder icon or thumbnail. For
 * signature files it also sets the status label, the signee rows and the sign and decline buttons.
 * Selection state lives in the static FileSelection, keyed by position. The item field set by
 * bindItem is also read by loadThumbnail and onClick, so a row must be bound before its clicks
 * have any effect.
 */
package app.fileinfo;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.controller.ChatConfig;

import app.board.SessionManager;
import app.board.helpers.FileNameUtils;
import core.AppContext;
import app.selectfiles.SelectFilesItemListener;
import app.selectfiles.ViewMode;
import app.signing.SigningState;
import app.util.AvatarImageLoader;
import app.util.BinderUtil2;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.UserNameUtil;

public class FileItemHolder extends BaseFileHolder implements
        View.OnClickListener {

    private static final String TAG = FileItemHolder.class.getSimpleName();

    /**
     * Its background switches between the stroked selection drawable and plain
     * colorSurfaceVariant, both in bindItem and after a selection toggle in onClick.
     */
    private RelativeLayout fileLayout;
    /**
     * Gets no background in LIST mode and a colorSurfaceVariant fill in other modes, and is dimmed
     * to 0.3 alpha in selection mode unless the holder is disabled.
     */
    private final RelativeLayout folderLayout;
    private final TextView nameView;
    /**
     * Shown only when the bound file has at least two pages.
     */
    private final TextView pageNumsView;

    // Corresponding data item
    private FileItem item;

    // Collection/List mode switch button
    private final ImageView viewModeButton;
    // Collection/List item view mode
    private ViewMode viewMode;

    public final ImageView iconView;
    private final CheckBox checkBox;
    public final ImageView thumbnailView;
    // File item information button
    private final ImageView infoButton;
    private final TextView detailsView;
    private final ImageView groupIndicator;
    // Shown while a file is uploading
    public final ProgressBar progressBar;
    private final ImageView webIndicator;
    private final ImageView whiteboardIndicator;
    // Cancel button for the uploading file
    private final ImageView cancelButton;
    // Media play button
    private final ImageView mediaPlayView;
    // GIF play button
    private ImageView gifPlayButton;

    // Views used for signature files
    private final TextView statusView;
    /**
     * Holds the sign and decline buttons. bindItem makes it visible only when the current user is
     * the next pending signee of an unsubmitted, non-cancelled request.
     */
    private final View actionContainer;
    private final LinearLayout signeeList;
    private final Button declineButton;
    private final Button signButton;
    /**
     * Hidden at construction. bindItem shows it only for note items (isNote) that are also locked.
     */
    private final ImageView signIndicator;
    // 缩略图的父辈视图
    private View thumbnailLayout;

    /**
     * When false, tapping an item whose isSelected() is true opens it instead of toggling
     * selection, and that item's checkbox is never shown.
     */
    private final boolean canSelect;
    /**
     * Gates the checkbox for items whose isSelected() is false. The five-argument constructor
     * passes true.
     */
    private final boolean selectAllowed;
    private SelectFilesItemListener actionListener;
    /**
     * When false, the generic pass in bindItem hides the info button, but the signature-file
     * branch that runs after it can still make the button visible.
     */
    private boolean showSignStatus;
    private boolean selectable = true;
    /**
     * When true, loadThumbnail takes the thumbnail path even outside TILE mode, and folderLayout
     * stays fully opaque in selection mode. The value is read at bind time, so set it before
     * bindItem.
     */
    private boolean disabled = false;

    /**
     * Every findViewById may return null because several layouts share this holder, which is why
     * the listener setup is guarded. The holder is the single click listener for the row and all
     * its buttons, and onClick tells them apart by view id.
     */
    public FileItemHolder(final View itemView, final ItemAdapter owner, boolean canSelect,
                          boolean selectAllowed, SelectFilesItemListener actionListener, boolean showSignStatus) {
        super(itemView, owner);

        this.canSelect = canSelect;
        this.selectAllowed = selectAllowed;
        this.actionListener = actionListener;
        this.showSignStatus = showSignStatus;
        // A tap on the row itself reaches the final part of onClick, where it toggles selection or
        // opens the item.
        itemView.setOnClickListener(this);

        fileLayout = (RelativeLayout) itemView.findViewById(R.id.file_layout);
        folderLayout = (RelativeLayout) itemView.findViewById(R.id.folder_layout);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        pageNumsView = (TextView) itemView.findViewById(R.id.file_page_nums);

        viewModeButton = (ImageView) itemView
                .findViewById(R.id.iv_view_mode);
        if (viewModeButton != null) {
            viewModeButton.setOnClickListener(this);
        }

        iconView = (ImageView) itemView
                .findViewById(R.id.iv_icon);
        checkBox = (CheckBox) itemView
                .findViewById(R.id.checkbox);
        thumbnailView = (ImageView) itemView
                .findViewById(R.id.iv_thumbnail);

        infoButton = (ImageView) itemView.findViewById(R.id.iv_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }

        detailsView = (TextView) itemView
                .findViewById(R.id.tv_details);
        groupIndicator = (ImageView) itemView
                .findViewById(R.id.group_indicator_container); // may be null
        progressBar = (ProgressBar) itemView
                .findViewById(R.id.pb_uploading);
        webIndicator = (ImageView) itemView.findViewById(R.id.web_indicator);
        // The web and whiteboard indicators are hidden here, and nothing else in this class shows
        // them.
        if (webIndicator != null)
            webIndicator.setVisibility(View.GONE);
        whiteboardIndicator = (ImageView) itemView.findViewById(R.id.whiteboard_indicator);
        if (whiteboardIndicator != null)
            whiteboardIndicator.setVisibility(View.GONE);
        cancelButton = (ImageView) itemView.findViewById(R.id.iv_cancel);
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);

        mediaPlayView = (ImageView) itemView.findViewById(R.id.iv_media_play);
        gifPlayButton = (ImageView) itemView.findViewById(R.id.iv_gif_play_btn);
        if(gifPlayButton != null) {
            gifPlayButton.setOnClickListener(this);
        }

        statusView = itemView.findViewById(R.id.tv_file_status);
        actionContainer = itemView.findViewById(R.id.action_container);
        signeeList = itemView.findViewById(R.id.list_signee);
        declineButton = itemView.findViewById(R.id.btn_decline);
        signButton = itemView.findViewById(R.id.btn_sign);

        if (declineButton != null)
            declineButton.setOnClickListener(this);
        if (signButton != null)
            signButton.setOnClickListener(this);

        signIndicator = itemView.findViewById(R.id.iv_sign_indicator);
        if(signIndicator != null) {
            signIndicator.setVisibility(View.GONE);
        }

        thumbnailLayout = itemView.findViewById(R.id.layout_thumbnail);
    }

    /**
     * Defaults selectAllowed to true.
     */
    public FileItemHolder(final View itemView, final ItemAdapter owner,
                          boolean canSelect, SelectFilesItemListener actionListener, boolean showSignStatus) {
        this(itemView, owner, canSelect, true, actionListener, showSignStatus);
    }

    /**
     * Fixes canSelect to false and, through the constructor above, selectAllowed to true.
     */
    public FileItemHolder(final View itemView, final ItemAdapter owner,
                          SelectFilesItemListener actionListener, View.OnCreateContextMenuListener onCreateContextMenuListener, boolean showSignStatus) {
        this(itemView, owner, false, actionListener, showSignStatus);
    }

    /**
     * Rebuilds the signee rows from scratch on each call: it inflates one layout_signee_item per
     * request from getSigneesWithSignatures and sets the avatar, name and a status label for each.
     * The subtitle and decline reason are turned on only for the statuses that need them.
     */
    private void renderSignees(SignatureFile signatureFile, boolean isWorkflowCancelled) {
        TextView tvStatus;
        TextView tvSubTitle;
        TextView tvDeclineReason;
        MXCoverView icon;
        TextView tvName;
        View signeeView;

        // Removing the old rows first keeps a recycled holder from piling the previous file's
        // signees on top of the new ones.
        signeeList.removeAllViews();
        for (SignatureRequest signatureRequest : signatureFile.getSigneesWithSignatures()) {

            // Inflating against signeeList with attachToRoot false applies the parent's layout
            // params, while the explicit addView at the end of the loop does the actual attaching.
            signeeView = LayoutInflater.from(signeeList.getContext()).inflate(R.layout.layout_signee_item, signeeList, false);
            icon = signeeView.findViewById(R.id.iv_icon);

            CoverHelper.showUserCover(icon, signatureRequest.getActor(), false);

            tvName = signeeView.findViewById(R.id.tv_name);
            tvName.setText(UserNameUtil.getNameOrDefault(signatureRequest.getActor()));

            tvStatus = signeeView.findViewById(R.id.tv_status);
            tvSubTitle = signeeView.findViewById(R.id.tv_sub_title);
            tvDeclineReason = signeeView.findViewById(R.id.tv_decline_reason);
            tvSubTitle.setVisibility(View.GONE);
            tvDeclineReason.setVisibility(View.GONE);

            // A cancelled workflow overrides every per-signee status, so every row reads Canceled
            // with no subtitle.
            if (isWorkflowCancelled) {
                tvStatus.setText(R.string.CANCELED);
            } else {
                // Signature request status codes
                switch (signatureRequest.getSignatureStatus()) {
                    case 4:
                        tvStatus.setText(R.string.Signed);
                        tvSubTitle.setVisibility(View.VISIBLE);
                        tvSubTitle.setText(signeeList.getContext().getString(R.string.Signed) + " " +
                                UiUtils.formatRelativeDate(tvSubTitle.getContext(), signatureRequest.getUpdatedTime()));
                        break;
                    case 0:
                        tvStatus.setText(R.string.VOID);
                        break;
                    case 5:
                        tvStatus.setText(R.string.CANCELED);
                        break;
                    case 2:
                        if (signatureRequest.getActor().isMyself()) {
                            tvStatus.setText(R.string.YOUR_TURN);
                        } else {
                            tvStatus.setText(R.string.SIGNING);
                        }
                        break;
                    case 1:
                        tvStatus.setText(R.string.WAITING_TO_SIGN);
                        break;
                    case 3:
                        tvStatus.setText(R.string.DECLINED);
                        tvSubTitle.setVisibility(View.VISIBLE);
                        tvDeclineReason.setVisibility(View.VISIBLE);
                        tvSubTitle.setText(signeeList.getContext().getString(R.string.Declined_to_sign) + " " +
                                UiUtils.formatRelativeDate(tvSubTitle.getContext(), signatureRequest.getUpdatedTime()));
                        // The decline reason is passed into the double_quotation format string
                        // rather than shown raw.
                        tvDeclineReason.setText(AppContext.getString(R.string.double_quotation, signatureRequest.getDeclineReason()));
                        break;
                }
            }
            signeeList.addView(signeeView);
        }
    }

    /**
     * 设置item选择时的背景
     */
    private static Drawable createSelectedBackground(View view) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(MaterialColors.getColor(view, R.attr.colorSurfaceVariant));
        gradientDrawable.setStroke(DimenUtil.dpToPx(view.getContext(), 2.0f), MaterialColors.getColor(view, R.attr.colorPrimary));
        return gradientDrawable;
    }

    /**
     * Chooses between a small file-type icon, a large file-type icon, or a page thumbnail for the
     * bound item. bindItem calls it for iconView and then for thumbnailView, so both views take
     * the same path for a given mode.
     */
    private void loadThumbnail(final ImageView view, boolean isIconView) {

        PageEntity pageEntity = item.getBinderFile();
        // Hiding the GIF button first stops a recycled row from keeping a play button left over
        // from an earlier GIF.
        if (gifPlayButton != null) {
            gifPlayButton.setVisibility(View.GONE);
        }

        boolean isTileView = viewMode == ViewMode.TILE ? true : false;
        // Outside TILE mode, and when not disabled, only the small type icon is set and the method
        // returns before touching thumbnails. This null check on view exists only here, and the
        // later branches rely on bindItem passing non-null views.
        if (!(isTileView || disabled)) {
            if (gifPlayButton != null) {
                gifPlayButton.setVisibility(View.GONE);
            }
            if (view != null) {
                EntityBase entity = item.getEntity();
                if (entity instanceof BinderFile) {
                    int resId = FileNameUtils.getFileTypeIcon((BinderFile) entity, /*isTileView*/false);
                    view.setImageResource(resId);
                } else {
                    view.setImageResource(R.drawable.file_type_default);
                }
            }
            return;
        }
        if (pageEntity == null) {
            // 清掉之前显示的PPT文件等
            view.setTag(R.id.glide_image_view_tag, null);
            EntityBase entity = item.getEntity();
            // CENTER keeps the large type icon at its natural size instead of stretching it to the
            // view bounds.
            view.setScaleType(ImageView.ScaleType.CENTER);
            if (entity instanceof BinderFile) {
                int resId = FileNameUtils.getFileTypeIcon((BinderFile) entity, /*isTileView*/true);
                view.setImageResource(resId);
            } else {
                view.setImageResource(R.drawable.file_type_default_large);
            }
        } else if (pageEntity.getPageType() == 0) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            AvatarImageLoader.loadPageThumbnailDefault(pageEntity, view);
            if (thumbnailLayout != null) {
                thumbnailLayout.setBackgroundColor(MaterialColors.getColor(thumbnailLayout, R.attr.colorSurfaceVariant));
            }
        } else {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (pageEntity.isGif()) { // Gif
                // Large GIFs off Wi-Fi wait for the play button
                if (!UiUtils.isWifiConnected() && !pageEntity.isOriginalImageExist() && pageEntity.getOriginalResource() != null && pageEntity.getOriginalResource().getContentLength() > 2 * 1024 * 1024) {
                    if (gifPlayButton != null) {
                        gifPlayButton.setVisibility(View.VISIBLE);
                        // The page and its target view are stored on the button so that onClick
                        // can load them later. Because thumbnailView is handled after iconView,
                        // the tags end up on the last view that qualified.
                        gifPlayButton.setTag(R.id.tag_key_1, pageEntity);
                        gifPlayButton.setTag(R.id.tag_key_2, view);
                    }
                } else {
                    if (gifPlayButton != null) {
                        gifPlayButton.setVisibility(View.GONE);
                    }
                    PageHelper.showPage(pageEntity, view);
                }
            } else if (pageEntity.getPageType() == 60 && !pageEntity.hasThumbnail()) {
                view.setTag(R.id.glide_image_view_tag, null);
                view.setImageResource(R.drawable.file_type_url_large);
            } else {
                AvatarImageLoader.loadPageThumbnailDefault(pageEntity, view);
            }
            if (thumbnailLayout != null) {
                thumbnailLayout.setBackgroundColor(MaterialColors.getColor(thumbnailLayout, R.attr.colorSurfaceVariant));
            }
        }
    }

    /**
     * Keeps the visible checkbox in step with the checked state held by the base class.
     */
    @Override
    public void setChecked(boolean isChecked) {
        super.setChecked(isChecked);
        if(checkBox != null) {
            checkBox.setChecked(isChecked);
        }
    }

    /**
     * Renders the whole row for one item. reuseSignedForNextRequest gates the info button on items
     * whose isSelected() is true, chatConfig supplies the expiry window for type-10 items, and
     * signingState, which may be null, decides whether sign and decline are enabled in
     * non-standard binders.
     */
    public void bindItem(FileItem item, int pos, boolean reuseSignedForNextRequest, ChatConfig chatConfig, ViewMode viewMode, SigningState signingState) {
        this.item = item;
        this.viewMode = viewMode;

        if (nameView != null) {
            // Item types 10, 30 and 20 get fixed localized names. Any other type shows getTitle().
            if (item.getItemType() == 10) {
                nameView.setText(R.string.Emails_Folder);
            } else if(item.getItemType() == 30) {
                nameView.setText(R.string.Signature_Files);
            } else if(item.getItemType() == 20) {
                nameView.setText(R.string.Attachments);
            } else {
                nameView.setText(item.getTitle());
            }
        }
        if (pageNumsView != null) {
            // For example, a five-page file shows _Pages formatted with 5 at 60% alpha. A one-page
            // file, or an item with no file, hides the label.
            if (item.getBinderFile() == null || item.getBinderFile().getFile() == null) {
                pageNumsView.setVisibility(View.GONE);
            } else {
                int pageNumbers = item.getBinderFile().getFile().getPageCount();
                if (pageNumbers >= 2) {
                    pageNumsView.setText(AppContext.getContext().getString(R.string._Pages, pageNumbers));
                    pageNumsView.setAlpha(0.6f);
                    pageNumsView.setVisibility(View.VISIBLE);
                } else {
                    pageNumsView.setVisibility(View.GONE);
                }
            }
        }
        updateModifiedText(item);

        if (viewModeButton != null) {
            viewModeButton.setImageResource(viewMode == ViewMode.LIST ? R.drawable.file_action_collection
                    : R.drawable.file_action_list);
        }

        // listVisible is reused below to choose the large or small folder icon.
        boolean listVisible = viewMode == ViewMode.LIST;
        if (viewMode == ViewMode.LIST) {
            if (folderLayout != null) {
                folderLayout.setBackgroundResource(0);
            }
        } else {
            if (folderLayout != null) {
                folderLayout.setBackgroundColor(MaterialColors.getColor(folderLayout, R.attr.colorSurfaceVariant));
            }
        }
        if (folderLayout != null) {
            folderLayout.setAlpha(FileSelection.isSelectionMode() && !disabled ?
                    0.3f : 1.0f);
        }

        // Items whose isSelected() is true show the checkbox only with canSelect in selection
        // mode. Other items need selection mode, selectAllowed, and either isEditable() or
        // FileSelection.isAnyItemSelectable(), and only these items have their fileLayout
        // background reset.
        boolean showCheck = false;
        if (checkBox != null) {
            boolean checked;
            if (item.isSelected()) {
                showCheck = canSelect && FileSelection.isSelectionMode();

            } else {
                showCheck = FileSelection.isSelectionMode() && selectAllowed && (item.isEditable() || FileSelection.isAnyItemSelectable()) ;
                if(fileLayout != null) {
                    if (FileSelection.isSelected(pos, 0L)) {
                        Drawable bgDrawable = createSelectedBackground(fileLayout);
                        fileLayout.setBackground(bgDrawable);
                    } else {
                        fileLayout.setBackgroundColor(MaterialColors.getColor(fileLayout, R.attr.colorSurfaceVariant));
                    }
                }
            }
            // The checked state always comes from FileSelection at this position with id 0L,
            // whichever branch ran above.
            checked = FileSelection.isSelected(pos, 0L);
            checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
            checkBox.setChecked(checked);
        }

        // hideInfo becomes true in selection mode, for items that are not editable, notes, pages,
        // or when showSignStatus is false. For example, an item with isSelected() true, type 10,
        // reuseSignedForNextRequest true and no hiding condition is still shown only if its action
        // was created within the delete expiry time from chatConfig.
        if (infoButton != null) {
            boolean hideInfo = FileSelection.isSelectionMode();
            if (!item.isEditable() || item.isNote() || item.isPage()) {
                hideInfo = true;
            }
            if (!showSignStatus) {
                hideInfo = true;
            }
            if (item.isSelected()) {
                if(item.getItemType() == 10) {
                    boolean withinExpireTime = EntityFileUtil.isActionCreatedWithin(item, BinderUtil2.getFileDeleteExpireTime(chatConfig));
                    infoButton.setVisibility(reuseSignedForNextRequest && !hideInfo && withinExpireTime ? View.VISIBLE : View.GONE);
                } else {
                    infoButton.setVisibility(reuseSignedForNextRequest && !hideInfo ? View.VISIBLE : View.GONE);
                }
            } else {
                infoButton.setVisibility(hideInfo ? View.GONE : View.VISIBLE);
            }
        }
        if (viewModeButton != null) {
            // The view-mode button appears only outside selection mode and only for favorite
            // items.
            viewModeButton.setVisibility(FileSelection.isSelectionMode() || !item.isFavorite() ? View.GONE
                    : View.VISIBLE);
        }

        if (mediaPlayView != null) {
            mediaPlayView.setVisibility(item.isEditable() ? View.VISIBLE : View.GONE);
        }

        // Folders always show a folder icon, no thumbnail
        if (item.isSelected()) {
            if (iconView != null) {
                // Notes use the sign folder icons and show the lock indicator. Other items pick
                // their icon by type 10, type 20 or default, with list mode using the large
                // variants.
                if (item.isNote()) {
                    if (viewMode == ViewMode.LIST) {
                        iconView.setImageResource(R.drawable.sign_folder);
                    } else {
                        iconView.setImageResource(R.drawable.folder_sign_small);
                    }
                    if (signIndicator != null) {
                        signIndicator.setVisibility(item.isLocked() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    switch (item.getItemType()) {
                        case 10:
                            iconView.setImageResource(listVisible ? R.drawable.folder_email : R.drawable.folder_email_small);
                            break;
                        case 20:
                            iconView.setImageResource(listVisible ? R.drawable.folder_attachments : R.drawable.folder_attachments_small);
                            break;
                        default:
                            iconView.setImageResource(listVisible ? R.drawable.file_folder_indicator_large : R.drawable.folder_small);
                            break;
                    }
                    if (signIndicator != null) {
                        signIndicator.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Both views go through loadThumbnail, and each is skipped when absent from the
            // layout.
            if (iconView != null) {
                loadThumbnail(iconView, true);
            }

            if (thumbnailView != null) {
                loadThumbnail(thumbnailView, false);
            }
        }

        // Every bind hides the progress bar and retags it with the current item, so the tag always
        // matches the row's latest item.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setTag(item);
        }
        // The cancel button is hidden at every bind.
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

        // Runs after the generic setup, so for statuses 0, 40, 20 and 30 it overrides the info
        // button and sets the status label, signee list and action buttons.
        if(item.isSignatureFile()) {
            SignatureFile signatureFile = (SignatureFile) item.getEntity();
            // Signature file status codes
            switch (signatureFile.getStatus()) {
                case 0:
                case 40:
                    if (signeeList != null) signeeList.setVisibility(View.GONE);
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(R.string.VOID);
                    }
                    if (infoButton != null) infoButton.setVisibility(View.VISIBLE);
                    if (actionContainer != null) actionContainer.setVisibility(View.GONE);
                    break;
                case 20:
                    // The binder counts as cancelled only if it is of standard type and its last
                    // workflow has status 30. That flag then relabels every signee and suppresses
                    // the action buttons.
                    Binder2 binder = new Binder2(signatureFile.getBinderId());
                    boolean isWorkflowCancelled = false;
                    if (binder.isStandardType()) {
                        WorkflowFolder workflow = binder.getLastWorkflow();
                        if (workflow != null && workflow.getStatus() == 30) {
                            isWorkflowCancelled = true;
                        }
                    }
                    if (signeeList != null) {
                        signeeList.setVisibility(View.VISIBLE);
                        renderSignees(signatureFile, isWorkflowCancelled);
                    }
                    if (statusView != null) {
                        statusView.setVisibility(View.INVISIBLE); // keeps its space in the layout
                    }
                    if (infoButton != null) infoButton.setVisibility(View.VISIBLE);

                    // The action buttons appear only if a next pending signee exists, is the
                    // current user, has not submitted, and the workflow is not cancelled.
                    SignatureRequest nextPendingSignee = signatureFile.getNextPendingSignee();
                    if (actionContainer != null && nextPendingSignee != null) {
                        if (nextPendingSignee.getActor().isMyself() && !nextPendingSignee.isSubmitted() && !isWorkflowCancelled) {

                            Binder2 binderB = new Binder2();
                            binderB.setObjectId(signatureFile.getBinderId());

                            // A non-standard binder hides the actions when signatures are disabled
                            // in the chat manager, whatever the signer's state.
                            if(!binderB.isStandardType() && !SessionManager.getInstance().getChatManager().isSignatureEnabled()) {
                                actionContainer.setVisibility(View.GONE);
                            } else {
                                actionContainer.setVisibility(View.VISIBLE);
                                // In an inactive binder both buttons are disabled and the decline
                                // text is greyed, whatever the binder type.
                                if (binderB.isInactive()) {//for inactive binder
                                    signButton.setEnabled(false);
                                    declineButton.setEnabled(false);
                                    declineButton.setTextColor(MaterialColors.getColor(declineButton, R.attr.colorOnSurfaceVariant));
                                } else {
                                    if (binderB.isStandardType()) { //for standard sign request, always clickable for me.
                                        signButton.setEnabled(true);
                                        declineButton.setEnabled(true);
                                        declineButton.setTextColor(MaterialColors.getColor(declineButton, R.attr.colorError));
                                    } else { //otherwise it depends on the signing state
                                        // With a null signingState the enabled state of both
                                        // buttons is left unchanged here, and only the decline
                                        // text color is set.
                                        if (signingState != null) {
                                            signButton.setEnabled(signingState.isSignable());
                                            declineButton.setEnabled(signingState.isSignable());
                                            declineButton.setTextColor(MaterialColors.getColor(declineButton, signingState.isSignable() ? R.attr.colorError : R.attr.colorOnSurfaceVariant));
                                        } else {
                                            declineButton.setTextColor(MaterialColors.getColor(declineButton, R.attr.colorError));
                                        }
                                    }
                                }
                            }

                        } else {
                            actionContainer.setVisibility(View.GONE);
                        }
                    }

                    break;
                case 30:
                    if (statusView != null) {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(R.string.Signed);
                    }
                    if (infoButton != null) {
                        infoButton.setVisibility(View.VISIBLE);
                    }
                    if (signeeList != null) signeeList.setVisibility(View.GONE);
                    if (actionContainer != null) actionContainer.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Passes null for chatConfig and signingState, so sign and decline buttons in non-standard
     * binders keep their enabled state.
     */
    public void bindItemSimple(FileItem item, int pos, boolean reuseSignedForNextRequest, ViewMode viewMode) {
        bindItem(item, pos, reuseSignedForNextRequest, null, viewMode, null);
    }

    /**
     * Formats getUpdatedTime through the Modified string. The text is hidden in TILE mode and
     * otherwise hidden only when it comes out empty. It reads the viewMode field, so from bindItem
     * it uses the mode that was just set, while a null item leaves the old text in place.
     */
    public void updateModifiedText(FileItem item) {
        if (detailsView != null) {
            if (item == null) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(AppContext.getString(R.string.Modified, UiUtils.formatDateTimeLocalized(AppContext.getContext(), item.getUpdatedTime())));
            String details = sb.toString();
            detailsView.setText(details);
            detailsView.setVisibility(TextUtils.isEmpty(details) || viewMode == ViewMode.TILE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Order matters here: the six button ids are matched first and each returns. Next, an item
     * whose isSelected() is true under !canSelect is opened, and after that a selection toggle is
     * attempted. If the toggle returns true for an editable item, or while any item is selectable,
     * the checkbox and background are synced and onItemCheckedChange fires. Any other case falls
     * through to onItemClick3.
     */
    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_info) {
            if (actionListener != null) {
                actionListener.onItemHover(infoButton, super.getLayoutPosition(), getItemId());
            }
            return;
        } else if (id == R.id.iv_cancel) {
            if (actionListener != null) {
                actionListener.onItemTouched(itemView, super.getLayoutPosition(), getItemId());
            }
            return;
        } else if (id == R.id.iv_gif_play_btn) {
            // Hides the button, then loads the page and view stored on it by loadThumbnail.
            v.setVisibility(View.GONE);
            PageEntity pageEntity = (PageEntity) v.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) v.getTag(R.id.tag_key_2);
            PageHelper.showPage(pageEntity, imageView);
            return;
        } else if (id == R.id.iv_view_mode) {
            // Click on the view mode
            if (actionListener != null) {
                actionListener.onItemReleased(viewModeButton, super.getLayoutPosition(), getItemId());
            }
            return;
        } else if (id == R.id.btn_decline) {
            if (actionListener != null) {
                actionListener.onPositionRemoved(getLayoutPosition());
            }
            return;
        } else if (id == R.id.btn_sign) {
            if (actionListener != null) {
                actionListener.onPositionChanged(getLayoutPosition());
            }
            return;
        } else if (item.isSelected() && !canSelect) {
            if (actionListener != null) {
                actionListener.onItemClick3(itemView, super.getLayoutPosition(), getItemId());
            }
            return;
        }

        // In checking mode, check the checkbox
        if (FileSelection.toggleSelection(this)) {
            // When the toggle succeeds but this test fails, nothing is synced and the code below
            // opens the item instead.
            if (item.isEditable() || FileSelection.isAnyItemSelectable()) {
                if (checkBox != null) {
                    checkBox.setChecked(super.isChecked());
                }
                if(fileLayout != null) {
                    if (super.isChecked()) {
                        Drawable bgDrawable = createSelectedBackground(fileLayout);
                        fileLayout.setBackground(bgDrawable);
                    } else {
                        fileLayout.setBackgroundColor(MaterialColors.getColor(fileLayout, R.attr.colorSurfaceVariant));
                    }
                }
                if (actionListener != null) {
                    actionListener.onItemCheckedChange(itemView, super.getLayoutPosition(), getItemId(), super.isChecked());
                }
                return;
            }
        }
        // Otherwise, open the item
        if (actionListener != null) {
            actionListener.onItemClick3(itemView, super.getLayoutPosition(), getItemId());
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Takes effect on the next bindItem, through loadThumbnail and the folder alpha.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
