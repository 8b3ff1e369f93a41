/*
 * Turns an incoming meeting link or meet binder into the user's next step: joining directly, being
 * told why they cannot, or handing the meet to a MeetingLinkHandler for the caller to finish.
 * handleMeetingLink reads the Bundle, and a binder goes through handleMeetingBinder. For a linked
 * client that method shows a progress HUD and re-fetches the binder, and BinderJoinCallback then
 * picks a path from invitation, manage and edit permissions and the waiting-room flag. The
 * waiting-room path fetches the roster and, through WaitingRoomCheckCallback and its nested
 * callbacks, either registers the user or acts on their approval status, dismissing the HUD and
 * cleaning up the BinderApi2 it used.
 */
package app.meet.joinmeeting;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.board.SessionManager;
import app.callback.BinderApi2;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.binder.client.ApprovalStatus;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.meeting.JoinMeetingData;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;
import config.AppConfig;
import app.deeplink.MeetUtils;
import meet.join.MeetJoiner;
import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;
import org.parceler.Parcels;

import java.util.Iterator;
import java.util.List;

public class MeetingLinkUtils {

    private static final String TAG = "MeetingLinkUtils";

    /**
     * Handle the meeting link which passes in.
     */
    public static void handleMeetingLink(Context context, Bundle args, MeetingLinkHandler meetingLinkHandler) {
        Log.d(TAG, "handleMeetingLink()");
        Uri meetLinkUri = args.getParcelable("arg_uri");

        UserBinder userBinder = null;
        // The binder travels as a parcelable UserBinderVO and is rebuilt into a UserBinder before
        // use.
        UserBinderVO userBinderVO = Parcels.unwrap(args.getParcelable("meet"));
        if (userBinderVO != null) {
            userBinder = userBinderVO.toUserBinder();
        }

        if (userBinder != null) {
            handleMeetingBinder(context, args.getString("domain"), meetLinkUri, userBinder, meetingLinkHandler);
        } else if (meetLinkUri != null) {
            Log.d(TAG, "handleMeetingUri()");
            meetingLinkHandler.onMeetingUri(context, meetLinkUri, args.getBoolean("show_meeting_link_detected_dialog", false), args.getBoolean("show_meeting_details", true));
        }
    }

    /**
     * Unlike handleMeetingLink, an explicit "arg_uri" wins here. Only without it is a link built
     * from the binder's meet session key, the "domain" extra and the configured link format. Null
     * args, or neither extra yielding a value, give null.
     */
    public static Uri getMeetingUri(Bundle args) {
        if (args == null) return null;
        Uri meetLinkUri = args.getParcelable("arg_uri");
        if (meetLinkUri != null) return meetLinkUri;

        UserBinder userBinder = null;
        UserBinderVO userBinderVO = Parcels.unwrap(args.getParcelable("meet"));
        if (userBinderVO != null) {
            userBinder = userBinderVO.toUserBinder();
        }

        if (userBinder != null) {
            String domain = args.getString("domain");
            meetLinkUri = Uri.parse(AppConfig.buildMeetLink(domain, userBinder.getMeetSessionKey(), AppConfig.getLinkFormat()));
        }

        return meetLinkUri;
    }

    /**
     * A linked client re-fetches the binder by its meet session key, so the permission checks in
     * BinderJoinCallback run on fetched data. Otherwise the given binder goes straight to
     * onBinderReady with no HUD shown. The HUD shown here is dismissed later by BinderJoinCallback
     * or the waiting-room callbacks.
     */
    public static void handleMeetingBinder(Context context, String domain, Uri uri, UserBinder userBinder, MeetingLinkHandler meetingLinkHandler) {
        Log.d(TAG, "handleMeetingBinder()");
        if (userBinder == null) return;
        if (MepClient.isLinked()) {
            String meetId = userBinder.getMeetSessionKey();
            // show progress dialog.
            showWaitingDialog(context);
            queryMeetBinder(meetId, new BinderJoinCallback(context, meetingLinkHandler, domain, uri));
        } else {
            meetingLinkHandler.onBinderReady(context, domain, uri, userBinder);
        }
    }

    /**
     * Not cancelable, so only the Dismiss button closes it, and that click does nothing further.
     */
    public static void showUnableToJoinDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_contact_the_host_abd_request_an_invitation_to_join)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, MeetingLinkUtils::ignoreClick);
        builder.show();
    }

    /**
     * A linked client fetches the existing binder by meet id. Otherwise the org id is fetched
     * first and a binder is created for the meet id under that org. Both paths forward the result
     * or error to callback only when callback is non-null, and a failure to fetch the org id is
     * only logged and does not reach callback.
     */
    private static void queryMeetBinder(String meetId, Callback<UserBinder> callback) {
        Log.d(TAG, "queryMeetBinder(), meetId = {}", meetId);
        if (MepClient.isLinked()) {
            InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(meetId, "", new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder userBinder) {
                    Log.d(TAG, "queryMeetBinder() onCompleted userBinder = {}" + userBinder);
                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "queryMeetBinder() errCode {} errMsg {} ", errCode, errMsg);
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
        } else {
            ProfileInteractorImpl.getInstance().fetchOrgId(new Callback<String>() {
                @Override
                public void onCompleted(String obj) {
                    InteractorFactory.getInstance().makeUserBindersInteractor().createUserBinder(meetId, null, obj, false, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            Log.d(TAG, "queryMeetAnonymous userBinder = {}", userBinder);
                            if (callback != null) {
                                callback.onCompleted(userBinder);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            // The converted SDK code and message are used only for logging;
                            // callback still receives the original errCode and errMsg.
                            int sdkErrCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
                            String sdkErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrCode);
                            Log.e(TAG, "queryMeetAnonymous errCode {} errMsg {} ", sdkErrCode, sdkErrMsg);
                            if (callback != null) {
                                callback.onError(errCode, errMsg);
                            }
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "getAnonymousUser errCode {} errMsg {} ", i, s);
                }
            });
        }
    }

    /**
     * Membership is checked against the current user's profile as returned by
     * ProfileInteractorImpl.
     */
    public static boolean isInvited(UserBinder userBinder) {
        UserBase userBase = ProfileInteractorImpl.getInstance().getBinderInfo();
        return isBinderMember(userBase, userBinder);
    }

    /**
     * Returns true as soon as any member of the binder has the same user id as userBase. A null
     * argument, a null id on userBase, or no match all give false.
     */
    public static boolean isBinderMember(UserBase userBase, UserBinder userBinder) {
        if (userBinder != null && userBase != null) {
            Iterator<BoardUser> iterator = userBinder.getMembers2().iterator();
            while (iterator.hasNext()) {
                UserBase u = iterator.next();
                String objectId = userBase.getUserId();
                if (objectId != null && objectId.equals(u.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry marked as the current user, or null when there is none; iterating a
     * null rosterList would throw, so callers must pass a list.
     */
    public static RosterParticipant findMyself(List<RosterParticipant> rosterList) {
        for (RosterParticipant r : rosterList) {
            if (r.isMyself()) {
                return r;
            }
        }
        return null;
    }

    /**
     * Not cancelable, so only Dismiss closes it; dismissListener may be null, which is what the
     * blocked-status path passes.
     */
    public static void showRemovedDialog(Context mContext, DialogInterface.OnClickListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.Removed_by_host)
                .setMessage(R.string.If_you_think_it_was_a_mistake_please_contact_the_host)
                .setPositiveButton(R.string.Dismiss, dismissListener).setCancelable(false);
        builder.show();
    }

    /**
     * Counterpart of showWaitingDialog; it hides the progress HUD through ProgressHudManager.
     */
    static void dismissWaitingDialog(Context context) {
        ProgressHudManager.dismiss2();
    }

    /**
     * No-op click listener for dialog buttons that only need to close the dialog.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    public static void showMeetingNotFound(Context context) {
        UiUtils.showAlertDialog(context,
                R.string.Meeting_Doesnt_Exist,
                R.string.This_meeting_was_likely_canceled_by_the_host,
                R.string.Dismiss,
                MeetingLinkUtils::ignoreClick,
                0,
                null,
                false);
    }

    private static void showWaitingDialog(Context context) {
        ProgressHudManager.showProgress(context);
    }


    /**
     * Receives the outcomes that MeetingLinkUtils hands to its caller instead of finishing itself.
     */
    public interface MeetingLinkHandler {
        /**
         * Called when meet binder id is in link and it is verified.
         */
        void onBinderReady(Context context, String domain, Uri uri, UserBinder userBinder);

        /**
         * Called when meet id is in link. It is not verified.
         */
        void onMeetingUri(Context context, Uri meetLinkUri, boolean showTip, boolean showMeetingDetails);

        /**
         * Called with join data keyed by the meet session key when the user's waiting-room status
         * is pending, or when the user has just been registered through updateMemberRole.
         */
        void onJoinData(Context context, JoinMeetingData joinMeetingData, UserBinder userBinder);
    }

    /**
     * Holds the context, handler, domain and uri from handleMeetingBinder so the fetched binder
     * can be routed; the waiting-room callbacks reach the context and handler through this object.
     */
    static class BinderJoinCallback implements Callback<UserBinder> {

        final Context context;
        final MeetingLinkHandler meetingLinkHandler;
        final String domain;
        final Uri uri;

        BinderJoinCallback(Context context, MeetingLinkHandler meetingLinkHandler, String domain, Uri uri) {
            this.context = context;
            this.meetingLinkHandler = meetingLinkHandler;
            this.domain = domain;
            this.uri = uri;
        }

        public void onCompleted(UserBinder userBinder) {
            // Branch order decides the outcome. An invited member joins even when the other flags
            // are set. privateMeeting, which is whatever MeetUtils.canManageBinder returns, shows
            // the unable-to-join dialog. Edit permission goes to onBinderReady. Only after those
            // does the waiting room apply, and anything left joins directly.
            boolean invited = isInvited(userBinder);
            boolean privateMeeting = MeetUtils.canManageBinder(userBinder);
            boolean waitingRoomEnabled = userBinder.isWaitingRoomEnabled();
            boolean modifierPermission = MeetUtils.canEditBinder(userBinder);
            Log.d(TAG, "handleMeetingBinder(), invited={}, privateMeeting={}, waitingRoom={}, passwordMeeting={}",
                    invited, privateMeeting, waitingRoomEnabled, modifierPermission);

            if (invited) {
                dismissWaitingDialog(this.context);
                new MeetJoiner(this.context, userBinder).startOrJoinCall();
            } else if (privateMeeting) {
                dismissWaitingDialog(this.context);
                MeetingLinkUtils.showUnableToJoinDialog(this.context);
            } else if (modifierPermission) {
                // online meeting with password
                dismissWaitingDialog(this.context);
                this.meetingLinkHandler.onBinderReady(this.context, domain, uri, userBinder);
            } else if (waitingRoomEnabled) {
                // online meeting with waiting room
                String userName = ProfileInteractorImpl.getInstance().getBinderInfo().getName();
                String userEmail = ProfileInteractorImpl.getInstance().getBinderInfo().getEmail();
                JoinMeetingData joinData = new JoinMeetingData(userBinder.getMeetSessionKey());

                BinderApi2 binderApi = InteractorFactory.getInstance().makeBinderInteractor();
                binderApi.fetchPages(userBinder.getMemberInfo().getObjectId(), new WaitingRoomCheckCallback(this, binderApi, userBinder, userName, userEmail, joinData));
            } else {
                // any one can access
                dismissWaitingDialog(this.context);
                new MeetJoiner(this.context, userBinder).startOrJoinCall();
            }
        }

        public void onError(int errCode, String errMsg) {
            dismissWaitingDialog(this.context);
            // Error 2083 shows the unable-to-join dialog only when the org requires invitations;
            // every other error, or 2083 without that requirement, reports the meeting as not
            // found.
            if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isInvitationRequired() && errCode == 2083) {
                MeetingLinkUtils.showUnableToJoinDialog(this.context);
            } else {
                MeetingLinkUtils.showMeetingNotFound(this.context);
            }
        }

        /**
         * Carries everything needed to register the user or act on their roster status without
         * re-reading the profile.
         */
        static class WaitingRoomCheckCallback implements Callback<List<RosterParticipant>> {

            final BinderJoinCallback joinCallback;
            final BinderApi2 binderApi;
            final UserBinder binder;
            final String name;
            final String email;
            final JoinMeetingData data;

            WaitingRoomCheckCallback(BinderJoinCallback joinCallback, BinderApi2 binderApi, UserBinder binder, String name, String email, JoinMeetingData data) {
                this.joinCallback = joinCallback;
                this.binderApi = binderApi;
                this.binder = binder;
                this.name = name;
                this.email = email;
                this.data = data;
            }

            public void onCompleted(List<RosterParticipant> rosterParticipants) {
                // A missing entry means the user is not in the roster yet, so they are registered
                // with the saved name and email. Otherwise pending hands the join data to
                // onJoinData, blocked shows the removed dialog, and approved joins directly, each
                // after dismissing the HUD and followed by cleanup.
                RosterParticipant myRoster = MeetingLinkUtils.findMyself(rosterParticipants);
                Log.d(TAG, "myRoster={}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);
                if (myRoster == null) {
                    binderApi.updateMemberRole(binder.getMemberInfo().getObjectId(), name, email, new WaitingRoomUserCallback(this));
                } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.pending) {
                    MeetingLinkUtils.dismissWaitingDialog(joinCallback.context);
                    joinCallback.meetingLinkHandler.onJoinData(joinCallback.context, data, binder);
                    this.binderApi.cleanup();
                } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.blocked) {
                    MeetingLinkUtils.dismissWaitingDialog(joinCallback.context);
                    MeetingLinkUtils.showRemovedDialog(joinCallback.context, null);
                    this.binderApi.cleanup();
                } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.approved) {
                    MeetingLinkUtils.dismissWaitingDialog(joinCallback.context);
                    new MeetJoiner(joinCallback.context, binder).startOrJoinCall();
                    this.binderApi.cleanup();
                }

            }

            public void onError(int errCode, String errMessage) {
                // fetching the roster failed, so add the user to the waiting room anyway
                Log.w(TAG, "fetchWaitingRoomUsers() onError, errorCode={}, message={}", errCode, errMessage);
                binderApi.updateMemberRole(binder.getMemberInfo().getObjectId(), name, email, new WaitingRoomUserRetryCallback(this));
            }

            /**
             * Finishes registration: success hands the saved join data to onJoinData, and failure
             * only logs. Both outcomes dismiss the HUD and call cleanup on the binder API.
             */
            static class WaitingRoomUserCallback implements Callback<Void> {

                final WaitingRoomCheckCallback checkCallback;

                WaitingRoomUserCallback(WaitingRoomCheckCallback checkCallback) {
                    this.checkCallback = checkCallback;
                }

                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "createWaitingRoomUser() onCompleted");

                    MeetingLinkUtils.dismissWaitingDialog(checkCallback.joinCallback.context);
                    checkCallback.joinCallback.meetingLinkHandler.onJoinData(checkCallback.joinCallback.context, checkCallback.data, checkCallback.binder);
                    checkCallback.binderApi.cleanup();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "createWaitingRoomUser() onError, errorCode={}, message={}", errorCode, errorMessage);

                    MeetingLinkUtils.dismissWaitingDialog(checkCallback.joinCallback.context);
                    checkCallback.binderApi.cleanup();
                }
            }

            /**
             * Handles outcomes just as WaitingRoomUserCallback does; it is used when registration
             * follows a failed roster fetch.
             */
            static class WaitingRoomUserRetryCallback implements Callback<Void> {

                final WaitingRoomCheckCallback checkCallback;

                WaitingRoomUserRetryCallback(WaitingRoomCheckCallback checkCallback) {
                    this.checkCallback = checkCallback;
                }

                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "createWaitingRoomUser() onCompleted");

                    MeetingLinkUtils.dismissWaitingDialog(checkCallback.joinCallback.context);
                    checkCallback.joinCallback.meetingLinkHandler.onJoinData(checkCallback.joinCallback.context, checkCallback.data, checkCallback.binder);
                    checkCallback.binderApi.cleanup();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "createWaitingRoomUser() onError, errorCode={}, message={}", errorCode, errorMessage);

                    MeetingLinkUtils.dismissWaitingDialog(checkCallback.joinCallback.context);
                    checkCallback.binderApi.cleanup();
                }
            }
        }
    }
}
