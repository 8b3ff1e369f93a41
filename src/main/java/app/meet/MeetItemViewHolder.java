/*
 * Renders one meeting card in a list, with its title, date badge, agenda, times and repeat rule,
 * link, password, reminder, invitation state, participant avatars, recordings and action buttons,
 * then forwards user taps to a MeetActionListener. The constructor looks up every view once and
 * registers the holder as click listener. onBindItem runs bindBinder, which calls the section
 * setters in a fixed order against the base class's current item. The host calls bindParticipants,
 * setRecords, setCreatorName and setRestartable separately. updateActionButtons stores an integer
 * tag on each action button, and onClick reads that tag to choose the callback, so the two must
 * stay in step.
 */
package app.meet;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.ExpandableTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.board.GroupManager;
import app.board.SessionManager;
import app.branding.BrandingManager;
import app.callback.ProfileInteractorImpl;
import config.AppConfig;
import core.AppContext;
import core.MeetConfig;
import app.deeplink.DateTimeUtil;
import app.deeplink.MeetUtils;
import app.binder.files.BinderItemViewHolder;
import app.binder.model.BoardUser;
import app.binder.model.Group2;
import app.util.BinderUtil2;
import app.util.ClipboardUtil;
import app.util.DateUtil;
import app.util.SnackbarUtil;
import app.util.UrlUtils;
import app.util.UserAvatarUtil;
import app.util.UserNameUtil;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;

public class MeetItemViewHolder extends BinderItemViewHolder<UserBinder> {
    private static final String TAG = MeetItemViewHolder.class.getSimpleName();

    /**
     * Avatar edge length in dp; addAvatarView multiplies it by the display density to get pixels.
     */
    public final int AVATAR_SIZE = 25;

    // remind me
    private View remindLayout;
    private TextView remindText;

    private View itemRoot;
    // join button
    // edit, delete button without Rsvp
    // 3 buttons with Rsvp
    private Button action1Button;
    private Button action2Button;
    private Button deleteButton;
    private TextView meetTitle;
    private TextView creatorName;
    private RelativeLayout agendaLayout;
    private ExpandableTextView agendaText;
    private TextView dateText;
    private TextView timeText;
    private TextView repeatText;
    private TextView urlText;
    private MaterialButton shareLinkButton;
    private View urlLayout;
    private final RelativeLayout recordLayout;
    private final LinearLayout recordsContainer;
    private View passwordLayout;
    private TextView passwordText;
    private MaterialButton copyPasswordButton;
    private TextView invitationText;
    private LinearLayout attachmentContainer;
    private View repeatLayout;
    private ConstraintLayout dateLayout;
    private RelativeLayout participantsLayout;
    private TextView infoText;
    private RelativeLayout avatarLayout;
    private TextView avatarCountText;
    /**
     * Number of avatar cards added since the last reset, used both as the insertion index and as
     * the multiplier for each card's right margin; setParticipants sets it back to zero before
     * rebuilding.
     */
    private int avatarCount = 0;
    private View participantsBackground;
    private final MeetActionListener meetListener;
    private TextView monthText;
    private TextView dayText;

    /**
     * Read only by updateActionButtons, so a change made through setRestartable shows only after
     * the next bind or setEnabledState call.
     */
    private boolean canRestart = false;
    private View remindArrow;

    public MeetItemViewHolder(Context context, View itemView, ItemActionListener listener, MeetActionListener meetListener) {
        super(context, itemView, listener);
        this.itemRoot = itemView;
        this.meetTitle = itemView.findViewById(R.id.tv_meet_title);
        this.creatorName = itemView.findViewById(R.id.tv_actor_name);
        this.agendaLayout = itemView.findViewById(R.id.layout_agenda_info);
        this.agendaText = itemView.findViewById(R.id.tv_meet_des);
        // Turns off long clicks on the agenda block so a long press there does not start the row's
        // long-click handling.
        this.agendaLayout.setLongClickable(false);
        this.dateText = itemView.findViewById(R.id.tv_meet_date);
        this.timeText = itemView.findViewById(R.id.tv_meet_time);
        this.repeatLayout = itemView.findViewById(R.id.layout_repeat);
        this.repeatText = itemView.findViewById(R.id.tv_meet_repeat);
        this.urlText = itemView.findViewById(R.id.tv_url_link);
        this.shareLinkButton = itemView.findViewById(R.id.iv_share_link);
        this.urlLayout = itemView.findViewById(R.id.layout_url_link);
        this.recordLayout = itemView.findViewById(R.id.layout_record);
        this.recordsContainer = itemView.findViewById(R.id.ll_records);
        this.passwordLayout = itemView.findViewById(R.id.layout_meet_password);
        this.passwordText = itemView.findViewById(R.id.meet_password_text);
        this.copyPasswordButton = itemView.findViewById(R.id.iv_security_copy);
        // Registers the holder for the copy, invitation, action, delete and remind views here,
        // once per holder; the share-link button is registered later in setMeetLink on every bind.
        copyPasswordButton.setOnClickListener(this);
        this.invitationText = itemView.findViewById(R.id.tv_invitation);
        invitationText.setOnClickListener(this);

        this.action1Button = itemView.findViewById(R.id.btn_action_1);
        this.action1Button.setOnClickListener(this);
        this.action2Button = itemView.findViewById(R.id.btn_action_2);
        this.action2Button.setOnClickListener(this);
        this.deleteButton = itemView.findViewById(R.id.btn_delete_meet);
        this.deleteButton.setOnClickListener(this);
        this.attachmentContainer = itemView.findViewById(R.id.layout_attachment_container);
        this.participantsBackground = itemView.findViewById(R.id.view_participants_item_bg);
        this.participantsLayout = itemView.findViewById(R.id.layout_item_flow_participants);
        this.infoText = itemView.findViewById(R.id.tv_info);
        this.avatarLayout = itemView.findViewById(R.id.layout_flow_avatar);
        this.avatarCountText = itemView.findViewById(R.id.tv_flow_avatar_count);
        this.meetListener = meetListener;
        this.monthText = itemView.findViewById(R.id.tv_month);
        this.dayText = itemView.findViewById(R.id.tv_date);
        this.dateLayout = itemView.findViewById(R.id.layout_date);

        this.remindText = itemView.findViewById(R.id.tv_meet_remind);
        this.remindLayout = itemView.findViewById(R.id.layout_remind_me);
        this.remindLayout.setOnClickListener(this);
        this.remindArrow = itemView.findViewById(R.id.iv_remind_arrow);
    }

    /**
     * Lays out avatars right-aligned and overlapping: each card is shifted left by 71% of one
     * avatar width per earlier card. At density 2 the width is 50 px, and the margins come out as
     * 0, 35 and 71 px for the first three cards.
     */
    private void addAvatarView(View view) {
        final float scale = avatarLayout.getContext().getResources().getDisplayMetrics().density;
        int width = (int) (AVATAR_SIZE * scale);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(width, width);
        relParams.rightMargin = (int) ((avatarCount) * AVATAR_SIZE * scale * 0.71);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(relParams);
        // Because setParticipants clears the layout first, index avatarCount equals the current
        // child count, so each card is appended and drawn above the one before it; the
        // post-increment then advances the offset for the next card.
        avatarLayout.addView(view, avatarCount++);
    }

    /**
     * Wraps an avatar image in a card with a white 6 px stroke and 4 dp corners, so overlapping
     * avatars stay visually separated. A null participant gives a null avatar id.
     */
    private View createAvatarCard(UserBase participant) {
        MXAvatarImageView imageView = new MXAvatarImageView(context);
        String avatarId = participant != null ? UserAvatarUtil.getPrimaryAvatarText(participant) : null;
        imageView.setBorderWidth(2);
        imageView.setAvatar(avatarId, UserNameUtil.getInitialsForUser(participant));
        imageView.setTouchEnabled(false);

        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(DimenUtil.dpToPixels(context, 4));
        card.setStrokeColor(Color.WHITE);
        card.setStrokeWidth(6);
        // Elevation is zeroed only where the API supports it, so overlapping cards cast no shadow
        // on each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            card.setElevation(0);
        }
        card.addView(imageView);

        return card;
    }

    private void setParticipants(final List<UserBase> participants) {
        if (participants == null || participants.isEmpty()) {
            return;
        }

        // The rebuild is posted to avatarLayout, so it runs on the UI thread after the current
        // bind pass rather than inline.
        avatarLayout.post(new Runnable() {
            @Override public void run() {
                if (infoText != null) {
                    infoText.setText(AppContext.getQuantityText(R.plurals.meet_participants, participants.size(), participants.size()));
                }

                // 头像
                int plus = 0;
                avatarCount = 0;
                avatarLayout.removeAllViews();
                int size = participants != null ? participants.size() : 0;
                // Caps the visible avatars at three and puts the overflow in the count label. For
                // example, five participants give plus = 2 and a "+2"-style label with three
                // cards; three or fewer clear the label.
                if (size > 3) {
                    plus = size - 3;
                    size = 3;
                    avatarCountText.setText(AppContext.getFormattedString(R.string.plus_x, plus));
                } else {
                    avatarCountText.setText("");
                }
                if (!participants.isEmpty()) {
                    for (int i = 0; i < size; i++) {
                        if (i < participants.size()) {
                            addAvatarView(createAvatarCard(participants.get(i)));
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the calendar-style date badge from the binder's active time rather than its scheduled
     * start, and tints the badge background with the branding overlay filter.
     */
    private void setCreatedTime(UserBinder binderInfo) {
        Log.i(TAG, "setCreatedTime");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(BinderUtil2.getActiveTime(binderInfo));
        // %td gives a two-digit, zero-padded day (for example "05") and %tb gives the abbreviated
        // month name in the default locale.
        dayText.setText(String.format("%td", calendar));
        monthText.setText(String.format("%tb", calendar));

        dateLayout.getBackground().setColorFilter(BrandingManager.getInstance().getOverlayColorFilter());
    }

    private void setMeetAgenda(UserBinder binderInfo) {
        // meet agenda
        Log.i(TAG, "setMeetAgenda");
        String agenda = binderInfo.getAgenda();
        if (agendaText != null) {
            // A null or empty agenda clears the text and hides the whole block, so an empty agenda
            // leaves no blank gap.
            agendaText.setText(TextUtils.isEmpty(agenda) ? "" : agenda);
            agendaLayout.setVisibility(TextUtils.isEmpty(agenda) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Decides whether the link row is visible from the session group's flag, and shows it when no
     * session exists. It then fills the row from one of two sources. If this card's session key
     * matches the meeting held by ProfileInteractorImpl, the row shows that holder's URL-decoded
     * owner name. Otherwise it shows a URL built from the session key and the session's domain.
     */
    private void setMeetLink(UserBinder binderInfo) {
        Log.i(TAG, "setMeetLink");

        // meet link
        GroupManager sessionInfo = SessionManager.getInstance().getSessionInfo();
        if (sessionInfo != null) {
            urlLayout.setVisibility(sessionInfo.getGroup().isShowMeetLink() ? View.VISIBLE : View.GONE);
        } else {
            urlLayout.setVisibility(View.VISIBLE);
        }

        UserBinder currentMeetInfo = ProfileInteractorImpl.getInstance().getUserBinder();
        // equalsNullSafe lets two null session keys match, so the null check on currentMeetInfo
        // alone guards the call.
        boolean isCurrentMeet = currentMeetInfo != null && UrlUtils.equalsNullSafe(currentMeetInfo.getMeetSessionKey(), binderInfo.getMeetSessionKey());
        if (urlText != null) {
            if (isCurrentMeet) {
                try {
                    // Charset names are matched case-insensitively, so "UTf-8" resolves to UTF-8.
                    // If decoding throws, the exception is printed and the text keeps whatever the
                    // reused view last showed.
                    urlText.setText(URLDecoder.decode(ProfileInteractorImpl.getInstance().getOwnerName(), "UTf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without session info there is no domain to build from, so the row shows an empty
                // string.
                String url = sessionInfo != null ? AppConfig.buildMeetUrl(binderInfo.getMeetSessionKey(), sessionInfo.getAppConfig().getDomain()) : "";
                urlText.setText(url);
            }
        }

        if (shareLinkButton != null) {
            if (isCurrentMeet) {
                // The tag carries the owner name for the current meeting and an empty string
                // otherwise; onShareLink receives this button and can read it.
                shareLinkButton.setTag(ProfileInteractorImpl.getInstance().getOwnerName());
            } else {
                shareLinkButton.setTag("");
            }
            shareLinkButton.setOnClickListener(this);
        }
    }


    private void setMeetName(UserBinder binderInfo) {
        Log.i(TAG, "setMeetName");
        if (meetTitle != null) {
            meetTitle.setText(binderInfo.getName());
        }
    }

    /**
     * Chooses one of three states. Managers see a private-meeting label with no copy button.
     * Editors see the actual password with a copy button. Everyone else gets the row hidden.
     * canManageBinder is tested first, so a user who passes both checks gets the label rather than
     * the password.
     */
    private void setPasswordInfo(UserBinder binderInfo) {
        if (passwordLayout == null || passwordText == null) {
            return;
        }
        if (MeetUtils.canManageBinder(binderInfo)) {
            passwordLayout.setVisibility(View.VISIBLE);
            copyPasswordButton.setVisibility(View.GONE);
            passwordText.setText(AppContext.getString(R.string.Private_meeting));
        } else if (MeetUtils.canEditBinder(binderInfo)) {
            passwordLayout.setVisibility(View.VISIBLE);
            copyPasswordButton.setVisibility(View.VISIBLE);
            passwordText.setText(AppContext.getFormattedString(R.string.Meeting_Password_x, binderInfo.getPassword()));
        } else {
            passwordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the start date, a "start – end" time range formatted with the system 12/24-hour flags,
     * and the recurrence text. It returns early when no MeetConfig is available or when the rule
     * parses to null, and in either case it leaves repeatLayout in whatever state the reused view
     * last had.
     */
    private void setMeetTimes(UserBinder binderInfo) {
        Log.i(TAG, "setMeetTimes");
        long startTime = BinderUtil2.getBinderStartTime(binderInfo);
        long expireTime = BinderUtil2.getBinderExpireTime(binderInfo);

        if (dateText != null) {
            dateText.setText(DateUtil.formatAbbreviatedDate(startTime));
        }

        if (timeText != null) {
            String start = DateUtils.formatDateTime(context, startTime, DateUtils.FORMAT_SHOW_TIME | UiUtils.getDateTimeFlags(context));
            String expire = DateUtils.formatDateTime(context, expireTime, DateUtils.FORMAT_SHOW_TIME | UiUtils.getDateTimeFlags(context));
            timeText.setText(AppContext.getFormattedString(R.string.x_dash_x, start, expire));
        }

        // meet repeat
        MeetConfig galdaZa = AppContext.getGaldaZaHolder().getGaldaZa();
        if (galdaZa == null) {
            return;
        }
        RepeatEntity entity = galdaZa.getProvider().getRepeatEntity(binderInfo.getRrule());

        if (entity != null) {
            if (repeatText != null) {
                // frequency type 0 means no repeat; end type 4 means it never ends
                if (entity.getFreqType() != 0) {
                    String dateStr = BinderUtil2.getRecurrenceFlowText(entity);
                    String lastStr = entity.getEndType() != 4 ? DateUtils.formatDateTime(context, entity.getEndDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR) : context.getString(R.string.Never);
                    // The end description goes on a second line under the recurrence text, for
                    // example the formatted end date, or the "Never" string when the end type is
                    // 4.
                    dateStr += " \n" + context.getString(R.string.Flow_Msg_End_Repeat, lastStr);
                    repeatText.setText(dateStr);
                    repeatLayout.setVisibility(View.VISIBLE);
                } else {
                    repeatLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens a modal popup anchored to the invitation label with accept and decline rows. The row
     * ids come from OptionsAdapter.getItemId, which are the RSVP codes 10 and 20, so the click
     * handler compares against those. The popup is dismissed after any row click, including one
     * that matches neither id.
     */
    private void showOptionsMenu(View anchorView) {
        ListPopupWindow popupWindow = new ListPopupWindow(context);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == 10L) {
                    if (meetListener != null) {
                        meetListener.onAcceptInvitation();
                    }
                } else if (id == 20L) {
                    if (meetListener != null) {
                        meetListener.onDeclineInvitation();
                    }
                }
                popupWindow.dismiss();
            }
        });

        popupWindow.setAnchorView(anchorView);

        OptionsAdapter adapter = new OptionsAdapter(context);
        popupWindow.setAdapter(adapter);
        // Sizes the popup to the widest measured row, then shifts it 8 dp right and 8 dp up from
        // the anchor.
        popupWindow.setContentWidth(adapter.measureContentWidth());
        popupWindow.setHorizontalOffset(DimenUtil.dpToPixels(context, 8));
        popupWindow.setVerticalOffset(DimenUtil.dpToPixels(context, -8));
        popupWindow.setModal(true);
        popupWindow.show();
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    private class OptionsAdapter extends ArrayAdapter<Integer> {

        // option ids are RSVP states: 10 accepted, 20 declined
        OptionsAdapter(@NonNull Context context) {
            // The Integer items themselves are the option ids, and getView replaces the default
            // row text with the localized titles.
            super(context, R.layout.menu_item_editable_by, android.R.id.text1, new Integer[]{10, 20});
        }

        /**
         * Inflates each row into a throwaway FrameLayout and measures it with unbounded specs,
         * returning the largest measured width in pixels. It reuses the previous row view as
         * convertView while the view type stays the same, and drops it when the type changes.
         */
        int measureContentWidth() {
            int maxWidth = 0;
            ViewGroup mMeasureParent = new FrameLayout(getContext());
            View itemView = null;
            int itemType = 0;
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getCount(); i++) {
                // ArrayAdapter reports a single view type, so here the same row view is reused for
                // both options.
                final int positionType = super.getItemViewType(i);
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }
                itemView = getView(i, itemView, mMeasureParent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);
                final int itemWidth = itemView.getMeasuredWidth();
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
            }
            return maxWidth;
        }

        @Override
        public long getItemId(int position) {
            // Unboxes the stored Integer, so position 0 yields id 10 and position 1 yields id 20.
            return getItem(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final long optionId = getItemId(position);
            final View view = super.getView(position, convertView, parent);
            //noinspection ConstantConditions
            TextView titleView = view.findViewById(android.R.id.text1);
            ImageView check = view.findViewById(android.R.id.icon1);

            if (optionId == 10L) {
                titleView.setText(R.string.Accept_Invitation);
                if (item.getRsvpStatus() == 10) {
                    check.setVisibility(View.VISIBLE);
                } else {
                    check.setVisibility(View.GONE);
                }
            } else if (optionId == 20L) {
                titleView.setText(R.string.Decline_Invitation);
                if (item.getRsvpStatus() == 20) {
                    check.setVisibility(View.VISIBLE);
                } else {
                    check.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Chooses the actions in priority order. First comes Restart (when restartable and the
     * scheduled end is still in the future), then Join or Rejoin, then Start, then Accept with
     * Decline. If none applies, the primary button is hidden. Edit is considered only when no
     * secondary action was set. Each visible button gets an integer tag that onClick maps to a
     * callback.
     */
    public void updateActionButtons(UserBinder binderInfo) {
        if (action1Button == null || action2Button == null || deleteButton == null || binderInfo == null) {
            return;
        }

        // Both buttons are re-enabled on every call because views are reused between rows.
        action1Button.setEnabled(true);
        action2Button.setEnabled(true);

        // stops at the current user; the result is not used
        List<BoardUser> internalMembers = binderInfo.getMemberInfo().getUsers(true);
        if (internalMembers != null && !internalMembers.isEmpty()) {
            for (BoardUser member : internalMembers) {
                if (member.isMyself()) {
                    break;
                }
            }
        }

        boolean showDelete = false;
        // enabled is inherited state; when it is false, both action buttons are hidden and
        // showDelete stays false.
        if (enabled) {
            boolean showAction1 = false;
            // Join, Start, Accept
            if (canRestart && item.getScheduledEndTime() > System.currentTimeMillis()) {
                action2Button.setVisibility(View.VISIBLE);
                action2Button.setText(R.string.Restart);
                action2Button.setTag(6);
                action1Button.setVisibility(View.GONE);
                // Restart sets showAction1 even though action1 is hidden, which skips the Edit
                // block and makes the delete button eligible.
                showAction1 = true;
            } else {
                showAction1 = false;
                // 准备入会
                if (BinderUtil2.canOpenMeet(binderInfo, BinderUtil2.hasNoSchedule(binderInfo), true)) {
                    action2Button.setVisibility(View.VISIBLE);
                    action2Button.setText(R.string.Join);
                    action2Button.setTag(2);
                    // Join is relabelled Rejoin when LiveMeetManager reports the user already in
                    // this meeting's session; the tag stays 2 either way.
                    if (LiveMeetManager.isInMeet(binderInfo.getMeetSessionKey())) {
                        action2Button.setText(R.string.Rejoin);
                    } else {
                        action2Button.setText(R.string.Join);
                    }
                } else if (BinderUtil2.isPersonalActive(binderInfo)) {
                    action2Button.setVisibility(View.VISIBLE);
                    action2Button.setText(R.string.Start);
                    action2Button.setTag(1);
                } else if (BinderUtil2.canRenew(binderInfo)) {
                    // 接受
                    action2Button.setVisibility(View.VISIBLE);
                    action2Button.setText(R.string.Accept);
                    action2Button.setTag(3);

                    // 拒绝
                    action1Button.setVisibility(View.VISIBLE);
                    action1Button.setText(R.string.Decline);
                    action1Button.setTag(4);
                    // Setting showAction1 here keeps the Edit block below from overwriting the
                    // Decline button.
                    showAction1 = true;
                } else {
                    action2Button.setVisibility(View.GONE);
                }
            }

            if (!showAction1) {
                // 编辑
                GroupManager sessionInfo = SessionManager.getInstance().getSessionInfo();
                Group2 gd = sessionInfo != null ? sessionInfo.getGroup() : null;
                boolean enable = gd != null && gd.isUiEnableScheduleMeeting();
                // Edit requires both an active direct chat and the session group's
                // schedule-meeting flag; without session info, the flag counts as off.
                if (BinderUtil2.isDirectChatActive(binderInfo) && enable) {
                    action1Button.setVisibility(View.VISIBLE);
                    action1Button.setText(R.string.Edit);
                    action1Button.setTag(5);
                } else {
                    action1Button.setVisibility(View.GONE);
                }
            }
            showDelete = showAction1;
        } else {
            action1Button.setVisibility(View.GONE);
            action2Button.setVisibility(View.GONE);
        }

        // Delete shows only when Restart or Accept/Decline was chosen and the item is a pending
        // direct binder. It reads the holder's item rather than the argument, and the two are the
        // same object on both call paths in this class.
        deleteButton.setVisibility(showDelete && BinderUtil2.isPendingDirectBinder(item) ? View.VISIBLE : View.GONE);
    }

    /**
     * A null creator clears the label so a reused row does not keep the previous meeting's
     * creator.
     */
    public void setCreatorName(BoardUser creator) {
        Log.i(TAG, "setCreatorName");
        if (creator == null) {
            if (creatorName != null) {
                creatorName.setText("");
            }
            return;
        }

        if (creatorName != null) {
            String name = UserNameUtil.getGroupName(creator);
            creatorName.setText(AppContext.getFormattedString(R.string.by_whom, name));
        }
    }

    /**
     * Determines membership by matching user ids in the holder's item against the profile's user
     * id, and only when MepClient is linked. When the client is not linked, the label is hidden.
     * The label is also hidden for expired, owned and unscheduled meetings. Otherwise it shows
     * accepted, declined or nothing, based on the effective RSVP status.
     */
    public void updateInvitationStatus(UserBinder binderInfo) {
        final UserBinder orgBinderInfo = item;
        boolean isMember = false;
        if (MepClient.isLinked() && orgBinderInfo != null) {
            for (BoardUser member : orgBinderInfo.getMemberInfo().getMembers()) {
                if (member.getUserId().equals(ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                    isMember = true;
                    break;
                }
            }
        }

        if (BinderUtil2.isExpired(binderInfo) || binderInfo.isOwner() || !isMember || BinderUtil2.hasNoSchedule(binderInfo)) {
            if (invitationText != null) {
                invitationText.setVisibility(View.GONE);
            }
        } else {
            // RSVP states: 10 accepted, 20 declined
            int rsvpStatus = binderInfo.getEffectiveRsvpStatus(true);
            // A status of 0 also counts as accepted when the binder status is 0, so an unanswered
            // invitation in that state reads as accepted.
            if (rsvpStatus == 10 || (rsvpStatus == 0 && binderInfo.getStatus() == 0)) {
                if (invitationText != null) {
                    invitationText.setText(R.string.Invitation_Accepted);
                    invitationText.setVisibility(View.VISIBLE);
                }
            } else if (rsvpStatus == 20) {
                if (invitationText != null) {
                    invitationText.setText(R.string.Invitation_Declined);
                    invitationText.setVisibility(View.VISIBLE);
                }
                if (remindLayout != null) {
                    // Disables the reminder row for declined invitations. bindBinder calls
                    // setReminder, which re-enables the row, before this method; swapping the two
                    // calls would undo the disable.
                    remindLayout.setEnabled(false);
                }
            } else {
                if (invitationText != null) {
                    invitationText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * With recordings, rebuilds one row per record with play and more buttons. With none, shows a
     * single placeholder row only when enable is true and the meeting has not expired with a
     * schedule; otherwise the section is hidden. The method returns before doing anything while no
     * item is bound.
     */
    public void setRecords(@NonNull List<ResourceEntity> records, boolean enable) {
        if (recordLayout == null || item == null) {
            return;
        }

        if (!records.isEmpty()) {
            recordsContainer.removeAllViews();
            recordLayout.setVisibility(View.VISIBLE);
            for (ResourceEntity record : records) {
                View recordView = LayoutInflater.from(context).inflate(R.layout.layout_meet_record_item, null);
                TextView recordInfo = recordView.findViewById(R.id.tv_record_info);
                recordInfo.setTextColor(MaterialColors.getColor(recordInfo, R.attr.colorPrimary));
                MaterialButton recordPlay = recordView.findViewById(R.id.iv_play);
                // The play button background takes the branding overlay tint, matching the date
                // badge.
                recordPlay.getBackground().setColorFilter(BrandingManager.getInstance().getOverlayColorFilter());
                MaterialButton recordMore = recordView.findViewById(R.id.iv_record_more);
                Group2 gd = SessionManager.getInstance().getSessionInfo().getGroup();
                // The more button appears only when the session group enables recording sharing.
                boolean enableMore = gd != null && gd.isMeetRecordingSharingEnabled();
                recordMore.setVisibility(enableMore ? View.VISIBLE : View.GONE);
                recordInfo.setText(record.getName());
                // The record is stored on the play button, so the click handler reads it back from
                // the tag instead of capturing the loop variable.
                recordPlay.setTag(record);
                recordPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (meetListener != null) {
                            meetListener.onRecordPlay(view, (ResourceEntity) view.getTag());
                        }
                    }
                });
                recordMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (meetListener != null) {
                            meetListener.onRecordMore(view, record.getId());
                        }
                        // After notifying the listener, the more button also fires the row's long
                        // click, so the item's long-press handling runs as well.
                        itemView.performLongClick();
                    }
                });

                // On Android Q and later in dark mode, force-dark is turned off for the title so
                // the system does not recolor the primary-colored text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(AppContext.getAppContext())) {
                    recordInfo.setForceDarkAllowed(false);
                }
                recordsContainer.addView(recordView);
            }
        } else {
            if (enable && !BinderUtil2.isExpiredWithSchedule(item)) {
                recordsContainer.removeAllViews();
                View recordView = LayoutInflater.from(context).inflate(R.layout.layout_meet_record_item, null);
                TextView recordInfo = recordView.findViewById(R.id.tv_record_info);
                MaterialButton recordPlay = recordView.findViewById(R.id.iv_play);
                MaterialButton recordMore = recordView.findViewById(R.id.iv_record_more);
                recordPlay.setVisibility(View.GONE);
                recordMore.setVisibility(View.GONE);
                // The placeholder keeps the layout's default text, with play and more hidden and
                // surface-colored text instead of the primary color.
                recordInfo.setTextColor(MaterialColors.getColor(recordInfo, R.attr.colorOnSurface));

                recordsContainer.addView(recordView);
                recordLayout.setVisibility(View.VISIBLE);
            } else {
                recordLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A profile-level hidden flag removes the row entirely. Otherwise the row is re-enabled,
     * because a previous bind may have disabled it, and shown unless the meeting is expired or
     * unscheduled.
     */
    public void setReminder(UserBinder binderInfo) {
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isRemindHidden()) {
            if (remindLayout != null) {
                remindLayout.setVisibility(View.GONE);
            }
            return;
        }

        if (remindLayout != null) {
            remindLayout.setEnabled(true);
            remindLayout.setVisibility((BinderUtil2.isExpired(binderInfo) || BinderUtil2.hasNoSchedule(binderInfo)) ? View.GONE : View.VISIBLE);
        }

        if (remindText != null) {
            long reminder = binderInfo.getReminderInterval();
            // An interval of -1 or a declined RSVP reads as no reminder, 0 means at the start
            // time, and any other value is formatted as a duration before the start.
            if (reminder == -1 || binderInfo.getRsvpStatus() == 20) {
                remindText.setText(context.getResources().getString(R.string.No_reminder));
            } else if (reminder == 0) {
                remindText.setText(context.getResources().getString(R.string.Remind_me_at_start_time));
            } else {
                remindText.setText(context.getResources().getString(R.string.Remind_me_x_before, DateTimeUtil.formatDuration(context.getResources(), reminder)));
            }
        }
    }

    /**
     * A null or empty list returns before the click listener is installed, so both the avatars and
     * the listener keep their earlier state. Otherwise the listener is replaced on each call.
     */
    protected void bindParticipants(List<UserBase> participants) {
        if (participants == null || participants.isEmpty()) {
            return;
        }

        if (participantsLayout != null) {
            participantsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (meetListener != null) {
                        meetListener.onParticipantsClick();
                    }
                }
            });
        }
        setParticipants(participants);
    }

    @Override
    public void onBindItem(int position) {
        super.onBindItem(position);

        UserBinder binderInfo = this.item;
        bindBinder(binderInfo);
    }

    /**
     * Each setter reads only its argument and shared state, but the order matters in one place:
     * setReminder must run before updateInvitationStatus so that a declined invitation can disable
     * the reminder row.
     */
    private void bindBinder(UserBinder binderInfo) {
        if (binderInfo == null) {
            return;
        }
        setMeetName(binderInfo);
        setCreatedTime(binderInfo);
        setMeetAgenda(binderInfo);
        setMeetTimes(binderInfo);
        setMeetLink(binderInfo);
        setPasswordInfo(binderInfo);
        updateActionButtons(binderInfo);
        setReminder(binderInfo);
        updateInvitationStatus(binderInfo);
    }

    // action tags: 1 start, 2 join, 3 accept, 4 decline, 5 edit, 6 restart
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_action_2) {
            // The cast unboxes the Integer tag stored by updateActionButtons; any tag value not
            // listed here does nothing.
            int tag = (int) view.getTag();
            if (tag == 2) {
                if (meetListener != null) {
                    meetListener.onJoinMeet();
                }
            } else if (tag == 1) {
                if (meetListener != null) {
                    meetListener.onStartMeet(false);
                }
            } else if (tag == 3) {
                if (meetListener != null) {
                    meetListener.onAcceptInvitation();
                }
            } else if (tag == 6) {
                if (meetListener != null) {
                    meetListener.onStartMeet(true);
                }
            }
        } else if (id == R.id.btn_action_1) {
            int tag = (int) view.getTag();
            if (tag == 5) {
                if (meetListener != null) {
                    meetListener.onEditMeet();
                }
            } else if (tag == 4) {
                if (meetListener != null) {
                    meetListener.onDeclineInvitation();
                }
            }
        } else if (id == R.id.btn_delete_meet) {
            if (meetListener != null) {
                meetListener.onDeleteMeet();
            }
        } else if (id == R.id.iv_share_link)  {
            if (meetListener != null) {
                meetListener.onShareLink(view);
            }
        } else if (id == R.id.layout_remind_me) {
            if (meetListener != null) {
                meetListener.onRemindClick();
            }
        } else if (id == R.id.tv_invitation) {
            // Tapping the invitation label opens the accept/decline popup rather than calling the
            // listener directly.
            showOptionsMenu(view);
        } else if (id == R.id.iv_security_copy) {
            // Copies the bound item's password and confirms with a snackbar anchored to the row.
            ClipboardUtil.copyToClipboard(context, item.getPassword());
            SnackbarUtil.showResourceSnackbar(itemRoot, R.string.Password_copied, 0);
        } else {
            // Ids not handled here fall through to the base holder's click handling.
            super.onClick(view);
        }
    }

    @Override
    public void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
        // refreshActions runs after the base call, so the button logic sees whatever state that
        // call just applied.
        refreshActions();
    }

    private void refreshActions() {
        UserBinder binderInfo = item;
        updateActionButtons(binderInfo);
    }

    /**
     * Only stores the flag; the card changes on the next updateActionButtons run, through a bind
     * or setEnabledState.
     */
    public void setRestartable(boolean canRestart) {
        this.canRestart = canRestart;
    }

    /**
     * Every call site in this holder checks meetListener for null first, so a holder built without
     * a listener simply ignores taps.
     */
    public interface MeetActionListener {
        void onStartMeet(boolean restart);
        void onShareLink(View view);
        void onJoinMeet();
        void onRemindClick();
        void onAcceptInvitation();
        void onParticipantsClick();
        void onRecordPlay(View view, ResourceEntity resource);
        void onRecordMore(View view, String recordId);
        void onDeleteMeet();
        void onEditMeet();
        void onDeclineInvitation();
    }

}
