/*
 * Binds one feed entry from a FlowAdapter into a row view, choosing a binding routine from the
 * view type that FlowAdapter.getViewTypeFor returns for the entry. The constructor looks up each
 * child view it might use; a layout may lack any of them, so the binders null-check views before
 * touching them. onBindItem sets the fields every layout shares (tags, date, name and time, a
 * hidden decline reason) and then dispatches to one private binder, several of which share
 * bindAvatarAndActor. Taps on the play button, attachment name and recording layout return through
 * onClick, which reads the DecoratedFeed from the tapped view's tag. setMaxLines and setEllipsize
 * only store values that the comment binders apply on the next bind.
 */
package app.binder.files;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.TransactionActivityHelper;
import com.belrazo.binder.ui.widget.ClickableViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import core.AppContext;
import app.branding.BrandingManager;
import chat.feed.DecoratedFeed;
import app.binder.model.BoardUser;
import app.util.BinderHelper;
import app.util.BinderUtil;
import app.util.DateTimeUtils;
import app.util.ExternalIndicator;
import app.util.FeedMessageHelper;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;
import app.youtube.YouTubeVideo;

/**
 * UI holder for {@link BinderFeed}.
 */
public class FeedItemViewHolder extends ClickableViewHolder implements View.OnClickListener {
    private static final String TAG = FeedItemViewHolder.class.getSimpleName();
    /**
     * Created in the constructor over the same row view; bindBinderFeedPayload hands it the whole
     * DecoratedFeed, not just the BinderFeed.
     */
    public AudioItemViewHolder actionHelper;
    private int position = 0;
    /**
     * Zero means unset: the comment binders call setMaxLines on the comment view only when this is
     * nonzero, so 0 leaves the layout's own line limit.
     */
    private int maxLines;
    /**
     * Null leaves the comment view's truncation as the layout defined it; a non-null value is
     * applied on every comment bind.
     */
    private TextUtils.TruncateAt ellipsize;
    private FlowAdapter adapter;
    private NameAndTimeTextView nameAndTime;

    /**
     * Does nothing; the actionable taps are wired to individual child views and handled in
     * onClick.
     */
    @Override
    public void onItemClick(View view, int index) {

    }

    /**
     * Callbacks for the two taps the holder delegates. The feed argument is the clicked view's tag
     * when it is a DecoratedFeed, and null otherwise.
     */
    public interface ItemActionListener {
        void onPlayClick(View voiceView, DecoratedFeed feed);

        void onAttachmentClick(View attachmentNameView, DecoratedFeed tag);
    }

    /**
     * May be null; onClick checks it before each delegated call.
     */
    private ItemActionListener actionListener;

    // binder feed. ***

    private MXAvatarImageView avatar;
    /**
     * Actor whose avatar was last requested. The async avatar callbacks compare against it by
     * reference, so a load started for an earlier entry cannot overwrite the avatar after the
     * holder has been rebound to another actor.
     */
    private BoardUser boundActor;
    /**
     * Captured at construction, before any bind recolors the view, so bindInfoText can restore the
     * layout's original colors after a type 610 entry painted them with colorError.
     */
    private ColorStateList infoTextColors;
    private ImageView externalIndicator;
    private TextView actorName;
    private TextView dateTime;
    private FlexibleRichTextView comment;
    private ImageView playButton;
    private ProgressBar sendingProgress;

    public FeedItemViewHolder(View parent, ItemActionListener itemActionListener,
                              FlowAdapter adapter, int viewType, int position, boolean innerClass) {
        // ClickableViewHolder receives the inverse of innerClass.
        super(parent, !innerClass);

        this.actionListener = itemActionListener;
        this.adapter = adapter;

        this.nameAndTime = (NameAndTimeTextView) parent.findViewById(R.id.tv_name_and_time);
        this.avatar = (MXAvatarImageView) parent.findViewById(R.id.iv_avatar);
        this.externalIndicator = (ImageView) parent.findViewById(R.id.external_indicator);
        this.actorName = (TextView) parent.findViewById(R.id.tv_actor_name);
        this.dateTime = (TextView) parent.findViewById(R.id.tv_date_time);
        this.comment = (FlexibleRichTextView) parent.findViewById(R.id.tv_comment);
        this.playButton = (ImageView) parent.findViewById(R.id.iv_play_btn);
        this.sendingProgress = (ProgressBar) parent.findViewById(R.id.pb_sending);

        this.actionHelper = new AudioItemViewHolder(parent);

        this.time = (TextView) parent.findViewById(R.id.tv_time);
        this.operationIcon = (ImageView) parent.findViewById(R.id.iv_operation);
        this.info = (TextView) parent.findViewById(R.id.tv_info);
        // Read here, before any bind changes it, so the stored value is the layout's default.
        if (info != null) {
            infoTextColors = info.getTextColors();
        }
        this.subInfo = (TextView) parent.findViewById(R.id.tv_sub_info);
        this.declineReason = (TextView) parent.findViewById(R.id.tv_decline_reason);
        this.deleteInfo = (TextView) parent.findViewById(R.id.tv_delete_info);
        this.attachmentIcon = (ImageView) parent.findViewById(R.id.iv_attachment);
        this.attachmentName = (TextView) parent.findViewById(R.id.tv_attachment_name);
        // The tap reaches onClick with id tv_attachment_name; onBindItem stores the current
        // DecoratedFeed in this view's tag.
        if (attachmentName != null) {
            attachmentName.setOnClickListener(this);
        }
        this.playLayout = (LinearLayout) parent.findViewById(R.id.btn_play_layout);

        this.position = position;
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Only for outer holders: a long press on the attachment name re-runs the row's own long
        // click, so it acts like a long press anywhere on the row, and returning true consumes the
        // event.
        if (!innerClass && attachmentName != null) {
            attachmentName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    parent.performLongClick();
                    return true;
                }
            });
        }
        // Only outer holders make the recording layout clickable; its tag is set in onBindItem for
        // view type 105.
        if (!innerClass && playLayout != null) {
            playLayout.setOnClickListener(this);
        }
        if (comment != null) {
            // colorOnSurface is resolved from the theme of the comment view's context.
            int color = MaterialColors.getColor(comment, R.attr.colorOnSurface);
            comment.setTextColor(color);
            comment.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {

                @Override
                public void onTextClick(View text) {
                    ;
                }

                @Override
                public void onImageClick(View image) {
                    ;
                }

                @Override
                public void onLinkClick(ImageView linkImage) {
                    // The link target travels in the tapped image's tag; a null or empty tag makes
                    // the tap do nothing.
                    String url = (String) linkImage.getTag();
                    if (!TextUtils.isEmpty(url)) {
                        URL urlToOpen = null;
                        try {
                            urlToOpen = new URL(url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        DimenUtil.openUrl(AppContext.getContext(), urlToOpen);
                    }
                }

                @Override
                public void onVideoClick(YouTubeVideo clip) {
                    ;
                }

                // Long presses inside the rich text are forwarded to the row as well, matching the
                // plain long-click listener below.
                @Override
                public boolean onViewLongClick(View textView) {
                    parent.performLongClick();
                    return true;
                }
            });
            comment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    parent.performLongClick();
                    return true;
                }
            });
        }
    }

    // binder feed property bindings. ***

    private void bindBinderFeedPayload(DecoratedFeed feed) {
        // Serves view type 103: avatar and actor name come from the inner BinderFeed, and the
        // audio helper then binds from the DecoratedFeed.
        BinderFeed binderFeed = feed.getFeed();

        bindAvatarAndActor(binderFeed);

        // bind action helper for audio. ***
        if (actionHelper != null) {
            actionHelper.bind(feed);
        }
    }

    /**
     * Reached from onClick when the recording layout is tapped, with the feed taken from that
     * layout's tag. Opens the session recording URL through DimenUtil.openLink, and only logs when
     * the feed or the URL is null.
     */
    private void playMeetRecording(BinderFeed binderFeed) {
        if (binderFeed == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, binderFeed is null");
            return;
        }
        String recordUrl = binderFeed.getSessionRecordingUrl();
        if (recordUrl != null) {
            Log.d(TAG, "PLAY_MEET_RECORDING, recordUrl: {}", recordUrl);
            DimenUtil.openLink(AppContext.getContext(), recordUrl);
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, recordUrl is null.");
        }
    }

    /**
     * Sets the avatar and actor, the referenced item's name, the icon versus progress state and
     * the deleted styling.
     */
    private void bindAttachment(BinderFeed binderFeed) {
        bindAvatarAndActor(binderFeed);
        boolean deleted = false;
        TodoEntity todo = null;
        if (binderFeed.getType() == 606) {
            todo = binderFeed.getTodoReference();
        } else if (binderFeed.getType() == 1206) {
            todo = binderFeed.getSignatureReference();
        } else if (binderFeed.getType() == 1231) {
            todo = binderFeed.getTransactionReference();
        }
        if (todo != null) {
            deleted = todo.isDeleted();
            String name = BinderHelper.getFirstItemName(todo);
            // An empty first-item name leaves the previous text in place instead of blanking it.
            if (attachmentName != null && !TextUtils.isEmpty(name)) {
                attachmentName.setText(name);
            }
        }

        // A server feed shows the attachment icon; otherwise the progress bar takes its place.
        // Both views are set in every case so a recycled row never shows both.
        if (binderFeed.isServerFeed()) {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.VISIBLE);
            }
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        } else {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.GONE);
            }
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
        }
        // Deleted references get the disabled color and the delete notice. Otherwise the notice is
        // hidden again, since a recycled row may have shown it, and the name uses the primary
        // color.
        if (deleted) {
            if (deleteInfo != null) {
                deleteInfo.setVisibility(View.VISIBLE);
            }
            attachmentName.setTextColor(MaterialColors.getColor(attachmentName, R.attr.colorOnDisabled));

        } else {
            if (deleteInfo != null) {
                deleteInfo.setVisibility(View.GONE);
            }
            attachmentName.setTextColor(MaterialColors.getColor(attachmentName, R.attr.colorPrimary));
            // setForceDarkAllowed exists only from API 29; turning it off keeps the system's
            // forced dark mode from recoloring the primary-colored name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                attachmentName.setForceDarkAllowed(false);
            }
        }
    }

    /**
     * When the actor has no primary avatar text, initials are shown at once and an async load is
     * started; otherwise the avatar text and initials are set directly. Either way, the actor name
     * comes from FeedMessageHelper.getSenderName.
     */
    private void bindAvatarAndActor(BinderFeed binderFeed) {
        BoardUser actor = binderFeed.getActor2();
        String avatarThumb = null;
        if(actor != null) {
            avatarThumb = UserAvatarUtil.getPrimaryAvatarText(actor);
        }

        if(null != externalIndicator){
            externalIndicator.setVisibility(ExternalIndicator.shouldShowChatExternal(actor) ? View.VISIBLE : View.GONE);
        }
        if (null != avatar) {
            // Set before the load starts so both callbacks can tell whether the holder still shows
            // this actor.
            boundActor = actor;
            // Example: an actor with empty avatar text takes this branch, and initials stay until
            // the load finishes. A null actor goes to the else branch with avatarThumb still null.
            if(TextUtils.isEmpty(avatarThumb) && actor != null){
                avatar.setAvatar("", UserNameUtil.getInitialsForUser(actor));
                UserAvatarUtil.loadAvatar(actor, new EntityBase.PropertyListener() {
                    @Override
                    public void onSuccess(final String id, final String path) {
                        if (boundActor != actor) {
                            return;
                        }
                        // On success the loaded path replaces the placeholder, with the same
                        // initials as the fallback.
                        FeedItemViewHolder.this.avatar.setAvatar(path, UserNameUtil.getInitialsForUser(actor));
                    }

                    @Override
                    public void onProgress(final String id, final long downByte, final long totalByte) {

                    }

                    @Override
                    public void onError(final String id, final int errorCode, final String message) {
                        if (boundActor != actor) {
                            return;
                        }
                        // On failure the empty path keeps the initials-only placeholder.
                        FeedItemViewHolder.this.avatar.setAvatar("", UserNameUtil.getInitialsForUser(actor));
                    }
                });
            }else{
                avatar.setAvatar(avatarThumb, UserNameUtil.getInitialsForUser(actor));
            }
        }

        if (this.actorName != null) {
            // Taken from the feed through the helper rather than from the actor object, so it can
            // be set even when getActor2 returned null.
            String actorNameStr = FeedMessageHelper.getSenderName(binderFeed);
            this.actorName.setText(actorNameStr);
        }
    }

    /**
     * Views for the info, time and attachment layouts; each is null when the inflated layout has
     * no view with that id.
     */
    private TextView time;
    private ImageView operationIcon;
    private TextView info;
    private TextView subInfo;
    private TextView declineReason;
    private TextView deleteInfo;
    private ImageView attachmentIcon;
    private TextView attachmentName;
    private LinearLayout playLayout;

    /**
     * Serves view type 106: the activity message goes into info, then bindAttachment sets the
     * avatar, name and state views. A null feed changes nothing.
     */
    private void bindInfo(BinderFeed binderFeed) {
        if (binderFeed == null) {
            return;
        }

        String text = TransactionActivityHelper.getActivityMessage(binderFeed);

        if (this.info != null) {
            this.info.setText(text);
        }

        bindAttachment(binderFeed);
    }

    /**
     * The shared date view; onBindItem calls this for every type before dispatch.
     */
    private void bindDateTime(long timestamp) {
        if (this.dateTime != null) {
            this.dateTime.setText(DateTimeUtils.formatDateOrTime(timestamp));
        }
    }

    /**
     * Serves view type 109: time, comment text and, for type 1200 entries whose signature file has
     * status 40, the signee's decline reason.
     */
    private void bindDeclinedComment(BinderFeed binderFeed) {
        if (this.time != null) {
            this.time.setText(DateTimeUtils.formatDateOrTime(binderFeed.getTimestamp()));
        }

        if (this.comment != null) {
            if (maxLines != 0) {
                comment.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                comment.setEllipsize(ellipsize);
            }
            String message = TransactionActivityHelper.getActivityMessage(binderFeed);
            // A null or empty message is set as an empty string, clearing text left from a
            // recycled row.
            comment.setText(TextUtils.isEmpty(message) ? "" : message);
        }

        // The reason is shown only when type is 1200, status is 40, the signee list is non-empty
        // and the reason is non-empty. onBindItem hides declineReason before dispatch, so every
        // other case leaves it GONE.
        if (binderFeed.getType() == 1200) {
            SignatureFile signatureFile = binderFeed.getFeedSignatureFile();
            if (signatureFile != null && signatureFile.getStatus() == 40 && signatureFile.getSignees() != null && !signatureFile.getSignees().isEmpty()) {
                SignatureRequest signee = binderFeed.getFeedSignatureSignee();
                String description = signee != null ? signee.getDeclineReason() : null;
                if (declineReason != null && !TextUtils.isEmpty(description)) {
                    declineReason.setVisibility(View.VISIBLE);
                    // The reason is wrapped in typographic double quotes.
                    declineReason.setText(String.format("“%s”", description));
                }
            }
        }
    }

    /**
     * Serves view type 110 with the activity message as the comment text.
     */
    private void bindCommentText(BinderFeed binderFeed) {
        if (this.time != null) {
            this.time.setText(DateTimeUtils.formatDateOrTime(binderFeed.getTimestamp()));
        }

        if (this.comment != null) {
            if (maxLines != 0) {
                comment.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                comment.setEllipsize(ellipsize);
            }
            this.comment.setText(TransactionActivityHelper.getActivityMessage(binderFeed));
        }
    }

    /**
     * resId stays 0 for types without a case, and then the icon view is not updated at all.
     */
    private void bindIcon(BinderFeed binderFeed) {
        int resId = 0;
        // whether the branding overlay filter is applied to the icon
        boolean overlay = false;

        switch (binderFeed.getType()) {
            case 1200: {
                SignatureFile signatureFile = binderFeed.getFeedSignatureFile();
                // Status 40 selects the declined icon; any other status, including a missing file,
                // selects the signed icon.
                if (signatureFile != null && signatureFile.getStatus() == 40) {
                    resId = R.drawable.ic_flow_declined;
                } else {
                    resId = R.drawable.ic_flow_signed;
                }
                break;
            }
            case 240:
            case 270:
            case 602:
            case 1202:
                resId = R.drawable.ic_flow_modify;
                overlay = true;
                break;
            case 230:
            case 271:
                resId = R.drawable.ic_annotation;
                break;
            case 104:
            case 262:
            case 611:
                resId = R.drawable.ic_delete_msg;
                break;
            case 606:
            case 1206:
            case 1231:
                resId = R.drawable.ic_flow_remove_attachment;
                break;
            case 608:
                resId = R.drawable.ic_flow_todo_completed;
                overlay = true;
                break;
            case 609:
                resId = R.drawable.ic_flow_todo_reopened;
                overlay = true;
                break;
            case 604:
                resId = R.drawable.ic_user_s;
                overlay = true;
                break;
            case 607:
            case 610:
                resId = R.drawable.mx_ic_calendar;
                break;
            case 800:
            case 802:
                resId = R.drawable.ic_flow_start_meeting;
                break;
            case 801:
                resId = R.drawable.ic_flow_reschedule_meeting;
                break;
            case 803:
                resId = R.drawable.ic_flow_end_meeting;
                break;
            case 804:
                resId = R.drawable.ic_flow_meeting_recording;
                break;
            case 805:
                resId = R.drawable.ic_flow_canceled_meet;
                break;
            case 806:
                resId = R.drawable.ic_flow_rename_meeting;
                break;

            default:
                break;
        }

        if (this.operationIcon != null && resId != 0) {
            operationIcon.setImageResource(resId);
            // A null filter clears any tint left from a previous bind, so icons without overlay
            // are drawn untinted.
            ColorFilter filter = overlay ? BrandingManager.getInstance().getOverlayColorFilter() : null;
            operationIcon.setColorFilter(filter);
            // if it is meet related event, use selected theme
            if(binderFeed.getType() >= 800 && binderFeed.getType() <= 806) {
                operationIcon.setColorFilter(BrandingManager.getInstance().getSelectedFilter());
            }
        }
    }

    /**
     * Serves view type 105: sets the icon, resets the info color, handles the per-type extras,
     * then sets the activity message as the info text.
     */
    private void bindInfoText(BinderFeed binderFeed) {
        if (binderFeed == null) {
            return;
        }
        bindIcon(binderFeed);

        if (this.info != null) {
            // Restores the default colors first, because only the 610 case below recolors the view
            // and a recycled row may still carry that color.
            info.setTextColor(infoTextColors);
        }

        switch (binderFeed.getType()) {
            case 610:
                if (this.info != null) {
                    info.setTextColor(MaterialColors.getColor(info, R.attr.colorError));
                }
                break;
            case 1200: {
                SignatureFile signatureFile = binderFeed.getFeedSignatureFile();
                if (signatureFile == null) {
                    return;
                }
                // With status 40, the signee's decline reason goes into subInfo through the
                // double_quotation format string, and an empty reason hides subInfo. onBindItem
                // hides subInfo before calling this method.
                if (signatureFile.getStatus() == 40) {
                    SignatureRequest signee = binderFeed.getFeedSignatureSignee();
                    if (subInfo != null && signee != null) {
                        String description = signee.getDeclineReason();
                        if (!TextUtils.isEmpty(description)) {
                            subInfo.setText(AppContext.getString(R.string.double_quotation, description));
                            subInfo.setVisibility(View.VISIBLE);
                        } else {
                            subInfo.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Only this case shows the play layout, which onBindItem hides for view type 105, so
            // the recording can be tapped only for type 804.
            case 804: {
                if (playLayout != null) {
                    playLayout.setVisibility(View.VISIBLE);
                }
            }
            break;
            default:
                break;
        }

        String text = TransactionActivityHelper.getActivityMessage(binderFeed);

        if (this.info != null) {
            this.info.setText(text);
        }
    }

    /**
     * Serves view type 102: the comment shows the title of the attached message, with a marker
     * appended when the message was modified. A null message leaves the comment text unchanged.
     */
    private void bindFormComment(BinderFeed binderFeed, BinderMessage message) {
        bindAvatarAndActor(binderFeed);

        if (this.comment != null && message != null) {
            if (maxLines != 0) {
                comment.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                comment.setEllipsize(ellipsize);
            }
            String title = BinderUtil.getTitle(message);
            if (message.isModified()) {
                // marker for an edited message
                title = title + "~!@#_EDIT_TAG_~!@#";
            }
            comment.setText(title);
        }
    }

    /**
     * Serves view type 108 with the activity message; like bindCommentText, it also applies the
     * stored line limit and truncation.
     */
    private void bindPlainComment(BinderFeed binderFeed) {
        if (this.time != null) {
            this.time.setText(DateTimeUtils.formatDateOrTime(binderFeed.getTimestamp()));
        }

        if (this.comment != null) {
            if (maxLines != 0) {
                comment.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                comment.setEllipsize(ellipsize);
            }
            this.comment.setText(TransactionActivityHelper.getActivityMessage(binderFeed));
        }
    }

    /**
     * Serves view type 107 and differs from the plain binders only by taking its text from
     * getTransactionMessage.
     */
    private void bindRichComment(BinderFeed binderFeed) {
        if (this.time != null) {
            this.time.setText(DateTimeUtils.formatDateOrTime(binderFeed.getTimestamp()));
        }

        if (this.comment != null) {
            if (maxLines != 0) {
                comment.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                comment.setEllipsize(ellipsize);
            }
            this.comment.setText(TransactionActivityHelper.getTransactionMessage(binderFeed));
        }
    }

    /* implement ViewHolder. */
    @Override
    public void onBindItem(int position) {
        // The tag is set before the null check, so an attachment tap gets this position's
        // DecoratedFeed even when its BinderFeed is null.
        DecoratedFeed feed = adapter.getItem(position);
        if (attachmentName != null) {
            attachmentName.setTag(feed);
        }

        final BinderFeed binderFeed = feed.getFeed();
        if (binderFeed == null) {
            return;
        }

        this.bindDateTime(binderFeed.getTimestamp());
        if (nameAndTime != null) {
            String senderName = FeedMessageHelper.getSenderName(binderFeed);
            nameAndTime.setNameAndTime(senderName, DateTimeUtils.formatDateOrTime(binderFeed.getTimestamp()));
        }
        // Reset on every bind because only bindDeclinedComment makes the reason visible.
        if (declineReason != null) {
            declineReason.setVisibility(View.GONE);
        }

        // The view type is worked out from the BinderFeed on each bind, not taken from the
        // viewType passed to the constructor.
        switch (FlowAdapter.getViewTypeFor(binderFeed)) {
            case 102:
                BinderMessage message = FeedMessageHelper.getAttachedComment(binderFeed);
                this.bindFormComment(binderFeed, message);
                break;

            case 103:
                this.bindBinderFeedPayload(feed);
                break;

            case 104:
                this.bindAttachment(binderFeed);
                break;

            case 105:
                // The play layout and subInfo start hidden; bindInfoText shows them only for type
                // 804 and for a declined 1200 entry. The tag lets onClick find the feed for
                // playMeetRecording.
                if (playLayout != null) {
                    playLayout.setVisibility(View.GONE);
                    playLayout.setTag(feed);
                }

                if (subInfo != null) {
                    subInfo.setVisibility(View.GONE);
                }

                this.bindInfoText(binderFeed);
                break;
            case 108:
                this.bindPlainComment(binderFeed);
                break;
            case 107:
                this.bindRichComment(binderFeed);
                break;
            case 110:
                this.bindCommentText(binderFeed);
                break;
            case 109:
                this.bindDeclinedComment(binderFeed);
                break;
            case 106:
                bindInfo(binderFeed);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches by the tapped view's id. The play button and attachment name go to the listener,
     * with a null feed when the tag is not a DecoratedFeed; the recording layout opens the
     * recording only when a feed was tagged.
     */
    @Override
    public void onClick(View v) {
        DecoratedFeed feed = null;
        Object obj = v.getTag();
        if (obj instanceof DecoratedFeed) {
            feed = (DecoratedFeed) obj;
        }
        int id = v.getId();
        if (id == R.id.iv_play_btn) {
            if (actionListener != null) {
                actionListener.onPlayClick(v, feed);
            }
        } else if (id == R.id.tv_attachment_name) {
            if (actionListener != null) {
                actionListener.onAttachmentClick(v, feed);
            }
        } else if (id == R.id.btn_play_layout) {
            if (feed != null) {
                playMeetRecording(feed.getFeed());
            }
        }
    }

    /**
     * Stored only; it takes effect on the comment view at the next comment bind, and null means
     * leave the view's truncation unchanged.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    /**
     * Stored only; it takes effect at the next comment bind, and 0 leaves the comment view's line
     * limit as it is.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }
}
