/*
 * Turns a list of NoteEntity chat items into list rows of four kinds: text or file, each drawn
 * either as the local user's bubble or as another participant's bubble. getItemViewType picks the
 * kind from the note type and the actor's isMyself flag. newView inflates the matching layout once
 * and caches its widgets in a ViewHolder stored as the row's tag, and bindView fills that holder
 * through bindMessage. File rows carry a download button whose click hands a BinderFile built from
 * the note to the OnDownloadListener given at construction. Avatars with no cached file yet are
 * fetched, and the whole list is redrawn when one arrives.
 */
package app.livechat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.NoteEntity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.mepsdk.R;

import app.binder.model.RosterParticipant;
import app.board.SessionManager;
import app.util.DateUtil;
import app.util.UserAvatarUtil;
import galdaza.MeetFeatureConfig;

import core.AppContext;

/**
 * Acts as the click listener for every file row's download button, so one adapter instance serves
 * all rows.
 */
public class ChatAdapter extends ArrayListAdapter<NoteEntity> implements View.OnClickListener {
    /**
     * The four view type ids must stay within 0..3, because getViewTypeCount returns 4 and
     * ListView requires every type to be below that count.
     */
    private static final int TYPE_NOTE_FROM = 1;
    private static final int TYPE_NOTE_MY = 0;
    private static final int TYPE_FILE_FROM = 3;
    private static final int TYPE_FILE_MY = 2;

    private Context adapterContext;
    private OnDownloadListener listener;
    /**
     * Decides whether file rows may show the download button. It stays true outside a meeting;
     * inside one it is true only when the download feature flag is on and this user is the host.
     * It is computed once, in the constructor, and read on every bind.
     */
    boolean canDelete = true;

    public ChatAdapter(Context context, OnDownloadListener listener) {
        super(context);
        adapterContext = context;
        this.listener = listener;

        if (LiveMeetManager.isMeetInProgress()) {
            boolean isHost = LiveMeetManager.getInstance().isHost();
            canDelete = MeetFeatureConfig.canDownloadFilesInMeet() && isHost;
        }

    }

    public interface OnDownloadListener {
        void onDownload(BinderFile item);
    }

    /**
     * A download request is dropped silently when no listener was supplied.
     */
    private void dispatchDownload(BinderFile item) {
        if (listener != null) {
            listener.onDownload(item);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the four TYPE_ constants; ListView recycles a row only into a position of the
        // same type.
        return 4;
    }

    /**
     * Caches a row's child views so binding avoids findViewById. Fields that a row type has no
     * view for stay null, and bindMessage null-checks each one before use.
     */
    private static class ViewHolder {
        public TextView actorName;
        FlexibleRichTextView talkContent;
        MXAvatarImageView avatarView;
        TextView fileName;
        ImageView downloadButton;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resourceId) {
        // The layout is chosen from the item's type here, so recycling only ever hands bindView a
        // row that was built for that same type.
        int type = getItemViewType(position);
        RelativeLayout row = null;
        ViewHolder holder = new ViewHolder();
        Resources resources = context.getResources();
        // One radius feeds all the corner arrays below. GradientDrawable takes eight values, an
        // x/y pair per corner, in the order top-left, top-right, bottom-right, bottom-left.
        float radius = resources.getDimension(R.dimen.chat_bubble_radius);
        switch (type) {
            case TYPE_NOTE_MY: {
                row = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_talk_to, null);
                holder.actorName = (TextView) row.findViewById(R.id.tv_actor_name);
                holder.talkContent = (FlexibleRichTextView) row.findViewById(R.id.tv_talk_content_flex);
                // Links in the user's own text bubbles are not clickable; the other-party text row
                // leaves this setting untouched.
                holder.talkContent.setLinkClickable(false);
                holder.talkContent.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(
                        R.dimen.chat_message_max_width));
                holder.avatarView = (MXAvatarImageView) row.findViewById(R.id.avatar);
                // Set round corner
                View contentLayout = row.findViewById(R.id.layout_talk_content);
                GradientDrawable drawable = (GradientDrawable) contentLayout.getBackground();
                drawable.setColor(context.getResources().getColor(R.color.white));
                drawable.setStroke(1, context.getResources().getColor(R.color.mxGrey20));
                // The bottom-right pair is zero, so the local user's bubble gets a square
                // bottom-right corner; the FROM rows zero the last pair and square the bottom-left
                // instead.
                drawable.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, radius,
                        radius });
                break;
            }
            case TYPE_NOTE_FROM: {
                row = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_talk_from, null);
                holder.actorName = (TextView) row.findViewById(R.id.tv_actor_name);
                holder.actorName.setTextColor(Color.BLACK);
                holder.talkContent = (FlexibleRichTextView) row.findViewById(R.id.tv_talk_content_flex);
                holder.talkContent.setMaxWidth(adapterContext.getResources().getDimensionPixelSize(
                        R.dimen.chat_message_max_width));
                holder.talkContent.setTextColor(MaterialColors.getColor(holder.talkContent, R.attr.colorOnSurface));
                holder.avatarView = (MXAvatarImageView) row.findViewById(R.id.avatar);
                View contentLayout = row.findViewById(R.id.layout_talk_content);
                GradientDrawable drawable = (GradientDrawable) contentLayout.getBackground();
                drawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, 0, 0 });
                break;
            }
            case TYPE_FILE_MY: {
                row = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_file_to, null);
                holder.actorName = (TextView) row.findViewById(R.id.tv_actor_name);
                holder.fileName = (TextView) row.findViewById(R.id.tv_file_name);
                holder.avatarView = (MXAvatarImageView) row.findViewById(R.id.avatar);
                holder.fileName.setTextColor(MaterialColors.getColor(holder.fileName, R.attr.colorOnSurface));
                holder.downloadButton = (ImageView) row.findViewById(R.id.iv_download);
                // Clicks land in onClick, which reads the BinderFile that bindMessage stores on
                // this button's tag.
                holder.downloadButton.setOnClickListener(this);
                View contentLayout = row.findViewById(R.id.layout_talk_content);
                GradientDrawable drawable = (GradientDrawable) contentLayout.getBackground();
                drawable.setColor(context.getResources().getColor(R.color.white));
                drawable.setStroke(1, context.getResources().getColor(R.color.mxGrey20));
                drawable.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, radius, radius });
                break;
            }
            case TYPE_FILE_FROM: {
                row = (RelativeLayout) View.inflate(parent.getContext(), R.layout.row_live_chat_file_from, null);
                holder.actorName = (TextView) row.findViewById(R.id.tv_actor_name);
                holder.actorName.setTextColor(Color.BLACK);
                holder.fileName = (TextView) row.findViewById(R.id.tv_file_name);
                holder.avatarView = (MXAvatarImageView) row.findViewById(R.id.avatar);
                holder.fileName.setTextColor(MaterialColors.getColor(holder.fileName, R.attr.colorOnSurface));
                holder.downloadButton = (ImageView) row.findViewById(R.id.iv_download);
                holder.downloadButton.setOnClickListener(this);
                View contentLayout = row.findViewById(R.id.layout_talk_content);
                GradientDrawable drawable = (GradientDrawable) contentLayout.getBackground();
                drawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, 0, 0 });
                break;
            }
        }
        // The row stays null only for a type outside the four cases, and getItemViewType never
        // returns one.
        if (row != null) {
            row.setTag(holder);
        }
        return row;
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        // The type is recomputed from the item, so the same rule that picked the layout also
        // decides how the label is written.
        NoteEntity item = super.getItem(position);
        ViewHolder holder = (ViewHolder) v.getTag();
        int type = getItemViewType(position);
        // This is true for the FROM types, meaning rows drawn as another participant's;
        // bindMessage then puts the actor's name before the time.
        boolean self = type == TYPE_NOTE_FROM || type == TYPE_FILE_FROM;
        bindMessage(holder, item, self);
    }

    @Override
    public int getItemViewType(int position) {
        // Text notes (note type 1) become NOTE rows and every other note type becomes a FILE row,
        // with isMyself choosing MY or FROM. For example, note type 2 from the local user gives
        // TYPE_FILE_MY (2). A null item or a null actor falls back to TYPE_NOTE_FROM.
        NoteEntity noteEntity = getItem(position);
        if (noteEntity != null) {
            MeetingParticipant participant = noteEntity.getActor();
            if (participant != null) {
                if (noteEntity.getNoteType() == 1) {
                    return !participant.isMyself() ? TYPE_NOTE_FROM : TYPE_NOTE_MY;
                } else {
                    return participant.isMyself() ? TYPE_FILE_MY : TYPE_FILE_FROM;
                }
            }
        }

        return TYPE_NOTE_FROM;
    }

    private void bindMessage(final ViewHolder holder, NoteEntity item, boolean isTextFrom) {
        if (item == null)
            return;
        if (item.getNoteType() == 1) {
            if (holder.talkContent != null) {
                holder.talkContent.setText(item.getText());
            }
        } else {
            if (holder.fileName != null) {
                holder.fileName.setText(item.getFileName());
            }
            if (holder.downloadButton != null) {
                // The button shows only when the active roster participant is the local user and
                // canDelete is true. Otherwise it is set to GONE, so a recycled row does not keep
                // a button made visible for an earlier item.
                RosterParticipant rosterParticipant = LiveMeetManager.getInstance().getActiveParticipant();
                if (rosterParticipant != null && rosterParticipant.isMyself() && canDelete) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    // Only the object id and the id are copied from the note into a new
                    // BinderFile; that is all the download listener receives.
                    EntityBase bf = new BinderFile();
                    bf.setObjectId(item.getObjectId());
                    bf.setId(item.getId());
                    holder.downloadButton.setTag(bf);
                } else {
                    holder.downloadButton.setVisibility(View.GONE);
                }
            }
        }
        // The cast requires every note actor here to be a RosterParticipant.
        final RosterParticipant actor = (RosterParticipant) item.getActor();
        if (holder.actorName != null) {
            // Other participants' rows format the name and the time through the x_dash_x string
            // resource, while own rows show the time alone. With a null actor, a FROM row's label
            // is left as the recycled row had it.
            if (isTextFrom) {
                if (actor != null) {
                    holder.actorName.setText(AppContext.getString(R.string.x_dash_x, actor.getName(), DateUtil.formatTime(item
                            .getCreatedTime())));
                }
            } else {
                holder.actorName.setText(DateUtil.formatTime(item.getCreatedTime()));
            }
        }

        String imageUrl = null;
        if (actor != null) {
            // With no picture URL, the avatar Uri from UserAvatarUtil is used. With a URL, the
            // cached avatar path is used, and when there is none yet a download starts whose
            // completion redraws the list, so the next bind finds the path.
            if (TextUtils.isEmpty(actor.getPictureUrl())) {
                final Uri uri = UserAvatarUtil.getAvatarUri(actor);
                imageUrl = uri != null ? uri.toString() : null;
            } else {
                imageUrl = UserAvatarUtil.getAvatarPath(actor);
                if (TextUtils.isEmpty(imageUrl)) {
                    UserAvatarUtil.loadAvatar(actor, new EntityBase.CompletionCallback() {

                        // Errors and progress are ignored; the row stays as it was first bound.
                        @Override
                        public void onError(String key, int errorCode, String message) {

                        }

                        @Override
                        public void onCompleted(String key, String remoteUrl) {
                            // Rebinds every visible row, not only the one that asked for this
                            // avatar.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onProgress(String key, long downloaded, long totalSize) {

                        }

                    });
                }
            }
        }

        if (holder.avatarView != null) {
            holder.avatarView.setTag(actor);
            // imageUrl can be null here, either because the actor is null or because the avatar
            // has not loaded yet.
            holder.avatarView.setAvatar(imageUrl, ContactInfo.getInitials(actor));

            holder.avatarView.setIndicatorVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only download buttons register this listener; the tag read here is the BinderFile set in
        // bindMessage.
        if (id == R.id.iv_download) {
            BinderFile binderFile = (BinderFile) v.getTag();
            dispatchDownload(binderFile);
        }
    }
}
