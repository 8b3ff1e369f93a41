/*
 * Holds a user's privileges as an immutable snapshot, grouped into conversation, meeting,
 * relation, file, routing and contact sections. parse builds it from a ResponseData tree, reading
 * each section by name and each flag by key, with a default for every missing flag. Some defaults
 * follow the owner flag passed in, while others are fixed true or false, so a null or empty input
 * still yields a complete role. Each public can… method reads one flag from one section.
 */
package app.binder.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import api.ResponseData;

import org.json.JSONObject;

/**
 * The class is final and its constructor private, so parse is the only way to get an instance and
 * every field is fixed after construction.
 */
public final class UserRole {
    /**
     * Filled from is_default, and true when that key is absent.
     */
    private final boolean                       mIsDefault;
    /**
     * isTemplate treats 1 as a template. parse defaults this to 0 for owners and 1 for everyone
     * else, and a non-empty template string overrides the default.
     */
    private final int                           mTemplate;
    private final ConversationPrivilege         mConversationPrivilege;
    private final MeetPrivilege                 mMeetPrivilege;
    private final RelationPrivilege             mRelationPrivilege;
    private final FilePrivilege                 mFilePrivilege;
    /**
     * Filled from routing.can_accept_acd, which defaults to true.
     */
    private final RoutingPrivilege              mRoutingPrivilege;
    private final ContactPrivilege              mContactPrivilege;

    private UserRole(boolean isDefault, int template, ConversationPrivilege conversationPrivilege, MeetPrivilege meetPrivilege,
            RelationPrivilege relationPrivilege, FilePrivilege filePrivilege, RoutingPrivilege routingPrivilege, ContactPrivilege contactPrivilege) {
        this.mIsDefault = isDefault;
        this.mTemplate = template;
        this.mConversationPrivilege = conversationPrivilege;
        this.mMeetPrivilege = meetPrivilege;
        this.mRelationPrivilege = relationPrivilege;
        this.mFilePrivilege = filePrivilege;
        this.mRoutingPrivilege = routingPrivilege;
        this.mContactPrivilege = contactPrivilege;
    }

    public boolean isTemplate() {
        // Only the exact value 1 counts. For example, parse(null, false) gives template 1 and so
        // true, while parse(null, true) gives 0 and so false.
        return this.mTemplate == 1;
    }

    /**
     * Taken from chat.can_start_chat, which defaults to the owner flag.
     */
    public boolean canStartChat() {
        return this.mConversationPrivilege.mCanCreate;
    }

    /**
     * Also defaults to the owner flag when chat.can_invite_from_contact is absent.
     */
    public boolean canInviteFromContact() {
        return this.mConversationPrivilege.mCanInviteFromContact;
    }

    /**
     * Defaults to true, so members can send messages unless the chat section sets this to false.
     */
    public boolean canSendMessage() {
        return this.mConversationPrivilege.mCanSendMessage;
    }

    /**
     * Defaults to the owner flag.
     */
    public boolean canShowReadReceipt() {
        return this.mConversationPrivilege.mShowReadReceipt;
    }

    public boolean canOwnerRemoveMember() {
        return this.mConversationPrivilege.mCanOwnerRemoveMember;
    }

    /**
     * This check and the other meeting checks below default to true when the meet section lacks
     * the key.
     */
    public boolean canStartInstantMeet() {
        return this.mMeetPrivilege.mCanStartInstantMeet;
    }

    public boolean canScheduleMeet() {
        return this.mMeetPrivilege.mCanScheduleMeet;
    }

    public boolean canShareScreen() {
        return this.mMeetPrivilege.mCanShareScreen;
    }

    public boolean canShareFile() {
        return this.mMeetPrivilege.mCanShareFile;
    }

    public boolean canTurnOnCamera() {
        return this.mMeetPrivilege.mCanTurnOnCamera;
    }

    /**
     * Reads the relation section's flag, which parse fills from can_add_local_user, with the owner
     * flag as the default.
     */
    public boolean canAcceptAcd() {
        return this.mRelationPrivilege.mCanCreate;
    }

    /**
     * File checks default to true, except canCreateSign, which follows the owner flag.
     */
    public boolean canAddFile() {
        return this.mFilePrivilege.mCanAddFile;
    }

    public boolean canCreateClip() {
        return this.mFilePrivilege.mCanCreateClip;
    }

    public boolean canShareInternally() {
        return this.mFilePrivilege.mCanShareInternally;
    }

    public boolean canCreateNote() {
        return this.mFilePrivilege.mCanCreateNote;
    }

    /**
     * When file.can_create_sign is absent, this is true only for callers that passed true as the
     * owner flag.
     */
    public boolean canCreateSign() {
        return this.mFilePrivilege.mCanCreateSign;
    }

    public boolean canSignFiles() {
        return this.mFilePrivilege.mCanSignFiles;
    }

    public boolean canCreateWhiteboard() {
        return this.mFilePrivilege.mCanCreateWhiteboard;
    }

    public boolean canCreateLocation() {
        return this.mFilePrivilege.mCanCreateLocation;
    }

    public boolean canDownloadFile() {
        return this.mFilePrivilege.mCanDownloadFile;
    }

    /**
     * Defaults to true when the contact section lacks the key.
     */
    public boolean canAccessBusinessDirectory() {
        return this.mContactPrivilege.canAccessBusinessDirectory;
    }

    /**
     * Takes the whole role object (or null) and whether the user owns the binder or team, which
     * sets the default for owner-dependent flags. A null role, and each missing section, is
     * replaced by one shared empty object, so every read below falls through to its default. For
     * example, parse(null, false) gives canStartChat false, canSendMessage true, canCreateSign
     * false, canAcceptAcd false and isTemplate true. With true, all four can… checks are true and
     * isTemplate is false.
     */
    public static UserRole parse(ResponseData userRole, boolean isBinderOrTeamOwner) {
        // One empty object is built per call and serves every absent section; it is only read
        // below.
        ResponseData data = new ResponseData(new JSONObject());
        if (userRole == null) {
            userRole = data;
        }

        ResponseData chatRole = userRole.getObject("chat");
        if (chatRole == null) {
            chatRole = data;
        }

        ResponseData meetRole = userRole.getObject("meet");
        if (meetRole == null) {
            meetRole = data;
        }

        ResponseData relationRole = userRole.getObject("relation");
        if (relationRole == null) {
            relationRole = data;
        }

        ResponseData fileRole = userRole.getObject("file");
        if (fileRole == null) {
            fileRole = data;
        }

        ResponseData routeRole = userRole.getObject("routing");
        if (routeRole == null) {
            routeRole = data;
        }

        ResponseData contactRole = userRole.getObject("contact");
        if (contactRole == null) {
            contactRole = data;
        }

        // Arguments must follow the constructor order: create, invite from contact, invite by
        // email, send message, read receipt, owner remove member. Invite by email is the one chat
        // flag that defaults to false.
        ConversationPrivilege conversationPrivilege = new ConversationPrivilege(
                readBoolean(chatRole, "can_start_chat", isBinderOrTeamOwner),
                readBoolean(chatRole, "can_invite_from_contact", isBinderOrTeamOwner),
                readBoolean(chatRole, "can_invite_by_email", false),
                readBoolean(chatRole, "can_send_message", true),
                readBoolean(chatRole, "can_show_read_receipt", isBinderOrTeamOwner),
                readBoolean(chatRole, "can_owner_remove_member", true));

        // Every meeting flag defaults to true, so a role without a meet section allows all five.
        MeetPrivilege meetPrivilege = new MeetPrivilege(
                readBoolean(meetRole, "can_start_instant_meet", true),
                readBoolean(meetRole, "can_schedule_meet", true),
                readBoolean(meetRole, "can_share_screen", true),
                readBoolean(meetRole, "can_share_file", true),
                readBoolean(meetRole, "can_turn_on_camera", true)
        );

        RelationPrivilege relationPrivilege = new RelationPrivilege(readBoolean(relationRole, "can_add_local_user", isBinderOrTeamOwner));

        // Arguments follow the FilePrivilege constructor order. can_share_publiclink is the only
        // file flag that defaults to false, and can_create_sign follows the owner flag.
        FilePrivilege filePrivilege = new FilePrivilege(
                readBoolean(fileRole, "can_add_file", true),
                readBoolean(fileRole, "can_create_clip", true),
                readBoolean(fileRole, "can_share_publiclink", false),
                readBoolean(fileRole, "can_share_internally", true),
                readBoolean(fileRole, "can_create_note", true),
                readBoolean(fileRole, "can_create_sign", isBinderOrTeamOwner),
                readBoolean(fileRole, "can_sign_files", true),
                readBoolean(fileRole, "can_create_location", true),
                readBoolean(fileRole, "can_download_file", true),
                readBoolean(fileRole, "can_create_whiteboard", true));


        RoutingPrivilege allowAcceptAcd = new RoutingPrivilege(readBoolean(routeRole, "can_accept_acd", true));

        ContactPrivilege contactPrivilege = new ContactPrivilege(readBoolean(contactRole, "can_access_business_directory", true));

        // Read from the top-level object rather than from a section, with true as the default.
        boolean isDefault = readBoolean(userRole, "is_default", true);
        // Owners default to 0 and everyone else to 1, which decides isTemplate when no template
        // value is given.
        int template = isBinderOrTeamOwner ? 0 : 1;
        if (userRole.has("template")) {
            String templateStr = userRole.getString("template");
            // An empty string keeps the default. A non-numeric string makes Integer.parseInt throw
            // NumberFormatException out of parse. For example, "1" yields 1 regardless of the
            // owner flag.
            if (!TextUtils.isEmpty(templateStr)) {
                template = Integer.parseInt(templateStr);
            }
        }

        return new UserRole(isDefault, template, conversationPrivilege, meetPrivilege, relationPrivilege, filePrivilege, allowAcceptAcd, contactPrivilege);
    }

    /**
     * The default applies only when the key is absent; a present key is always read with
     * getBoolean.
     */
    private static boolean readBoolean(@NonNull ResponseData data, @NonNull String key, boolean defaultValue) {
        return data.has(key) ? data.getBoolean(key) : defaultValue;
    }

    @Override
    public String toString() {
        return "UserRole{" +
                "mIsDefault=" + this.mIsDefault +
                ", mTemplate=" + this.mTemplate +
                ", mConversationPrivilege=" + this.mConversationPrivilege +
                ", mMeetPrivilege=" + this.mMeetPrivilege +
                ", mRelationPrivilege=" + this.mRelationPrivilege +
                ", mFilePrivilege=" + this.mFilePrivilege +
                '}';
    }

    private static final class ConversationPrivilege {
        final boolean                 mCanCreate;
        final boolean                 mCanInviteFromContact;
        final boolean                 mCanInviteByEmail;
        final boolean                 mCanSendMessage;
        final boolean                 mShowReadReceipt;
        final boolean                 mCanOwnerRemoveMember;

        /**
         * The parameters are positional booleans, so swapping two arguments in parse still
         * compiles but mixes up the flags.
         */
        ConversationPrivilege(boolean canCreate, boolean canInviteFromContact, boolean canInviteByEmail, boolean canSendMessage, boolean showReadReceipt, boolean canOwnerRemoveMember) {
            this.mCanCreate = canCreate;
            this.mCanInviteFromContact = canInviteFromContact;
            this.mCanInviteByEmail = canInviteByEmail;
            this.mCanSendMessage = canSendMessage;
            this.mShowReadReceipt = showReadReceipt;
            this.mCanOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{" +
                    "mCanCreate=" + this.mCanCreate +
                    ", mCanInviteFromContact=" + this.mCanInviteFromContact +
                    ", mCanInviteByEmail=" + this.mCanInviteByEmail +
                    ", mCanSendMessage=" + this.mCanSendMessage +
                    ", mShowReadReceipt=" + this.mShowReadReceipt +
                    ", mCanOwnerRemoveMember=" + this.mCanOwnerRemoveMember +
                    '}';
        }
    }

    private static final class MeetPrivilege {
        final boolean                    mCanStartInstantMeet;
        final boolean                    mCanScheduleMeet;
        final boolean                    mCanShareScreen;
        final boolean                    mCanShareFile;
        final boolean                    mCanTurnOnCamera;

        /**
         * Also positional booleans, filled in parse in the order start, schedule, share screen,
         * share file, camera.
         */
        MeetPrivilege(boolean canStart, boolean canSchedule, boolean canShareScreen, boolean canShareFile, boolean canTurnOnCamera) {
            this.mCanStartInstantMeet = canStart;
            this.mCanScheduleMeet     = canSchedule;
            this.mCanShareScreen      = canShareScreen;
            this.mCanShareFile        = canShareFile;
            this.mCanTurnOnCamera     = canTurnOnCamera;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{" +
                    "mCanStart=" + this.mCanStartInstantMeet +
                    ", mCanSchedule=" + this.mCanScheduleMeet +
                    ", mCanShareScreen=" + this.mCanShareScreen +
                    ", mCanShareFile=" + this.mCanShareFile +
                    ", mCanTurnOnCamera=" + this.mCanTurnOnCamera +
                    '}';
        }
    }

    /**
     * Carries the single relation flag that canAcceptAcd reads.
     */
    private static final class RelationPrivilege {
        final boolean                    mCanCreate;

        RelationPrivilege(boolean canCreate) {
            this.mCanCreate = canCreate;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{" +
                    "mCanCreate=" + this.mCanCreate +
                    '}';
        }
    }

    /**
     * Holds ten positional booleans, which parse must pass in exactly this order.
     */
    private static final class FilePrivilege {
        final boolean            mCanAddFile;
        final boolean            mCanCreateClip;
        final boolean            mCanSharePublicLink;
        final boolean            mCanShareInternally;
        final boolean            mCanCreateNote;
        final boolean            mCanCreateSign;
        final boolean            mCanSignFiles;
        final boolean            mCanCreateLocation;
        final boolean            mCanDownloadFile;
        final boolean            mCanCreateWhiteboard;


        FilePrivilege(boolean canAddFile, boolean canCreateClip, boolean canSharePublicLink, boolean canShareInternally, boolean canCreateNote,
                      boolean canCreateSign, boolean canSignFiles, boolean canCreateLocation, boolean canDownloadFile, boolean canCreateWhiteboard) {
            this.mCanAddFile = canAddFile;
            this.mCanCreateClip = canCreateClip;
            this.mCanSharePublicLink = canSharePublicLink;
            this.mCanShareInternally = canShareInternally;
            this.mCanCreateNote = canCreateNote;
            this.mCanCreateSign = canCreateSign;
            this.mCanSignFiles = canSignFiles;
            this.mCanCreateLocation = canCreateLocation;
            this.mCanDownloadFile = canDownloadFile;
            this.mCanCreateWhiteboard = canCreateWhiteboard;
        }

        @Override
        public String toString() {
            return "FilePrivilege{" +
                    "mCanAddFile=" + this.mCanAddFile +
                    ", mCanCreateClip=" + this.mCanCreateClip +
                    ", mCanSharePublicLink=" + this.mCanSharePublicLink +
                    ", mCanShareInternally=" + this.mCanShareInternally +
                    ", mCanCreateNote=" + this.mCanCreateNote +
                    ", mCanCreateSign=" + this.mCanCreateSign +
                    ", mCanSignFile=" + this.mCanSignFiles +
                    ", mCanCreateLocation=" + this.mCanCreateLocation +
                    ", mCanDownloadFile=" + this.mCanDownloadFile +
                    ", mCanCreateWhiteboard" + this.mCanCreateWhiteboard +
                    '}';
        }
    }

    /**
     * Carries can_accept_acd from the routing section.
     */
    private static final class RoutingPrivilege {
        final boolean mCanAcceptACD;

        RoutingPrivilege(boolean allowAcceptACD) {
            mCanAcceptACD = allowAcceptACD;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + this.mCanAcceptACD +
                    '}';
        }
    }

    private static final class ContactPrivilege {
        final boolean    canAccessBusinessDirectory;

        ContactPrivilege(boolean canAccessBusinessDirectory) {
            this.canAccessBusinessDirectory = canAccessBusinessDirectory;
        }

        @Override
        public String toString() {
            return "ContactPrivilege{" +
                    "canAccessBusinessDirectory=" + this.canAccessBusinessDirectory +
                    '}';
        }
    }
}
