/*
 * Hosts an AddMemberFragment contact picker, receives the picked contacts through the
 * ContactPickerListener callback, and routes them by the integer invite type read from the launch
 * intent. The static factories build that intent: they sort the supplied contacts by item class
 * into four parceled lists and add email and private-meeting flags. onCreate copies all of those
 * extras into the fragment's arguments. On a pick, types 1, 26 and 27 are first checked against
 * the board member cap, and types 0, 1, 26, 27 and 28 return the list as an activity result. Other
 * types go through finishWithResult, which returns a result, posts an EventBus payload, or simply
 * finishes.
 */
package com.belrazo.mepsdk.invitation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;

import app.presenter.BinderPresenter;
import app.presenter.BinderView;
import app.presenter.SimpleBinderPresenter;
import app.util.FragmentUtils;
import app.util.UserCapUtil;
import app.payload.ItemPayload;

import conversation.AddMemberFragment;
import conversation.ContactPicker;

import org.greenrobot.eventbus.EventBus;

import app.binder.model.TeamGroup;

import core.AppContext;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BaseActivity2 implements View.OnClickListener, BinderView, ContactPicker.ContactPickerListener {

    /**
     * Created in onCreate with null data and this activity attached as its view.
     */
    private BinderPresenter presenter;
    /**
     * The same object as contactFragment, held through the ContactPicker interface so this
     * activity can register itself as the pick listener.
     */
    private ContactPicker contactPresenter;
    private AddMemberFragment contactFragment = null;

    /**
     * Returns 0 when there are no extras or no "invite_type" key. That is also the type
     * createOptionsIntent writes, so a bare intent behaves like the default picker.
     */
    private int getInviteType() {
        if (getIntent().getExtras() == null) {
            return 0;
        }

        return getIntent().getExtras().getInt("invite_type", 0);
    }

    /**
     * Contacts are split by item class, and items of any other class are dropped. Users are
     * reduced to their id and object id in a UserObjectVO. Example: two UserBase items and one
     * LocalContact give a members list of two and a phone list of one, and the email and team
     * lists are still written, empty.
     */
    public static Intent newIntent(Context context, List<ContactInfo> contactInfos, boolean supportEmail,
                                   boolean enablePrivateMeeting, int type) {
        Intent intent = new Intent(context, InviteActivity.class);
        // Starting an activity from a non-activity context such as the Application requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle argument = new Bundle();
        // For a null or empty list, none of the four list extras are written, so readers find the
        // keys absent rather than holding empty lists.
        if (contactInfos != null && !contactInfos.isEmpty()) {
            List<EntityVO> userVOList = new ArrayList<>();
            List<GoogleContact> googleContactList = new ArrayList<>();
            List<LocalContact> localContactList = new ArrayList<>();
            List<UserTeamVO> userTeamList = new ArrayList<>();
            for (ContactInfo contactInfo : contactInfos) {
                if (contactInfo.getItem() instanceof UserBase) {
                    EntityBase user = (UserBase) contactInfo.getItem();
                    EntityVO userVO = new UserObjectVO();
                    userVO.setItemId(user.getId());
                    userVO.setObjectId(user.getObjectId());
                    userVOList.add(userVO);
                } else if (contactInfo.getItem() instanceof GoogleContact) {
                    googleContactList.add((GoogleContact) contactInfo.getItem());
                } else if (contactInfo.getItem() instanceof LocalContact) {
                    localContactList.add((LocalContact) contactInfo.getItem());
                } else if (contactInfo.getItem() instanceof TeamGroup) {
                    UserTeamVO userTeamVO = new UserTeamVO();
                    userTeamVO.copyFrom((TeamGroup) contactInfo.getItem());
                    userTeamList.add(userTeamVO);
                }
            }

            argument.putParcelable("extra_invited_members", Parcels.wrap(userVOList));
            argument.putParcelable("extra_invited_emails", Parcels.wrap(googleContactList));
            argument.putParcelable("extra_invited_phone_nums", Parcels.wrap(localContactList));
            argument.putParcelable("extra_invited_teams", Parcels.wrap(userTeamList));
        }
        argument.putBoolean("invite_support_email", supportEmail);
        argument.putBoolean("invite_enable_private_meeting", enablePrivateMeeting);

        intent.putExtras(argument);
        // Stored in the same extras Bundle that getInviteType reads and that onCreate forwards to
        // the fragment.
        intent.putExtra("invite_type", type);
        return intent;
    }

    /**
     * The activity does not handle the invite itself; it posts the contacts on the default
     * EventBus tagged with 207, and any ItemPayload subscriber acts on them.
     */
    private void postInviteEmails(List<ContactInfo> contacts) {
        ItemPayload payload = new ItemPayload(contacts, 207);
        EventBus.getDefault().post(payload);
    }

    /**
     * Same pattern as postInviteEmails but tagged with 137; the caller finishes right after
     * posting.
     */
    private void postInvitePhones(List<ContactInfo> contacts) {
        ItemPayload payload = new ItemPayload(contacts, 137);
        EventBus.getDefault().post(payload);
    }

    /**
     * Builds the title with the counts, e.g. current 52 and max 50 gives the limit text followed
     * by "(52/50)" on a new line. The dialog only dismisses, so the picker stays open for the user
     * to change the selection.
     */
    private void showMemberLimitDialog(long current, long max) {
        String title = AppContext.getString(R.string.Member_limit_reached) + "\n(" + current + "/" + max + ")";
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(InviteActivity.this);
        builder.setTitle(title)
                .setMessage(R.string.Youve_already_invited_the_maximum_number_of_members_to_this_conversation)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    @Override
    public void onContactsPicked(List<ContactInfo> contacts, List<Object> filters, int totalCount, Bundle args) {

        // Check the member count against the board limit for these invite types
        int intentType = getInviteType();
        if (intentType == 1 || intentType == 26 || intentType == 27) {

            long maxMember = UserCapUtil.getBoardUsersMax();
            // A max of 0 turns the check off. Returning here leaves the activity open with no
            // result set.
            if (totalCount > maxMember && maxMember != 0) {
                showMemberLimitDialog(totalCount, maxMember);
                return;
            }
        }

        if (intentType == 0 || intentType == 1 ||
                intentType == 26 ||
                intentType == 27 ||
                intentType == 28) {
            Intent data = new Intent();
            // The cast requires the picker to hand over an ArrayList of Parcelable items.
            data.putParcelableArrayListExtra("contacts", (ArrayList<? extends Parcelable>) contacts);
            // Any extras the picker supplied are merged in beside "contacts" so the caller
            // receives both.
            if (args != null) {
                data.putExtras(args);
            }
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Covers types 5, 7, 21, 22, 23 and any other value not listed above.
            finishWithResult(intentType, contacts, totalCount);
        }
    }

    @Override
    public void onClick(View view) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.mep_activity_invite);
        Intent intent = getIntent();

        // After recreation the fragment manager restores the existing picker, so a new one is
        // added only when none is found; otherwise the container would hold two.
        contactFragment = (AddMemberFragment) FragmentUtils.findFragmentById(getSupportFragmentManager(), R.id.contact_container);
        if (contactFragment == null) {
            contactFragment = new AddMemberFragment();
            Bundle args = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                // All launch extras (the invite lists, the flags and invite_type) become the
                // fragment's arguments.
                args.putAll(intent.getExtras());
            }

            FragmentUtils.addFragment(getSupportFragmentManager(), contactFragment, args, AddMemberFragment.TAG, R.id.contact_container);
        }
        contactPresenter = contactFragment;
        // Registered on every onCreate, whether the fragment was just added or restored.
        contactPresenter.setContactPickerListener(this);

        presenter = new SimpleBinderPresenter();
        presenter.setData(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Types 5, 7, 22 and 23 check the meet user limit with totalCount minus one (10 picked passes
     * 9); when the check returns true the method returns without finishing. Type 7, 22 and 23
     * results carry only "contacts", not the picker's extra args. Type 21 posts emails with no
     * limit check. Any other type finishes without setResult, so the caller gets RESULT_CANCELED.
     */
    public void finishWithResult(int type, List<ContactInfo> contacts, int totalCount) {
        switch (type) {
            case 5:
                // Need to check the invited user number
                if (UserCapUtil.checkMeetUsersLimit(true, totalCount - 1)) {
                    return;
                }
                postInvitePhones(contacts);
                finish();
                break;
            case 7:
            case 22:
            case 23:
                // Need to check the invited user number
                if (UserCapUtil.checkMeetUsersLimit(true, totalCount - 1)) {
                    return;
                }
                Intent data2 = new Intent();
                data2.putParcelableArrayListExtra("contacts", (ArrayList<? extends Parcelable>) contacts);
                setResult(RESULT_OK, data2);
                finish();
                break;
            case 21:
                postInviteEmails(contacts);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    public static Intent createDefaultIntent(Context context) {
        // Passing null contacts means no list extras are written.
        return createContactsIntent(context, null);
    }

    public static Intent createContactsIntent(Context context, List<ContactInfo> excludedContactInfos) {
        // Uses type 0, with email support and private meeting both off.
        return createOptionsIntent(context, excludedContactInfos, false, false);
    }

    public static Intent createTypedIntent(Context context,
                                           List<ContactInfo> advisors,
                                           int type) {
        // Turns off email support and private meeting and passes the given type, so the pick is
        // routed by that type.
        return newIntent(context, advisors, false, false, type);
    }

    public static Intent createOptionsIntent(Context context, List<ContactInfo> excludedContactInfos,
                                             boolean supportEmail, boolean enablePrivateMeeting) {
        // Always uses type 0, so picks come back as an activity result with any picker extras
        // attached.
        return newIntent(context, excludedContactInfos, supportEmail, enablePrivateMeeting, 0);
    }

}
