package core;

/**
 * Intent actions the app broadcasts and listens for.
 */
public final class IntentActions {
    private static final String PREFIX = "com.belrazo.action.";

    public static final String ACTION_CHAT_OPEN = PREFIX + "CHAT_OPEN";
    public static final String ACTION_LAST_ACTIVE = PREFIX + "LAST_ACTIVE";
    public static final String ACTION_VOICE_MESSAGE_RECORD = PREFIX + "VOICE_MESSAGE_RECORD";
    public static final String ACTION_EDITOR_STATUS_UPDATED = PREFIX + "EDITOR_STATUS_UPDATED";
    public static final String ACTION_INVITE = PREFIX + "INVITE";
    public static final String ACTION_INVITE_SUCCESS = PREFIX + "INVITE_SUCCESS";
    public static final String ACTION_MEET_CLOSE = PREFIX + "MEET_CLOSE";
    public static final String ACTION_OPEN_BINDER = PREFIX + "OPEN_BINDER";
    public static final String ACTION_SELECT_CONTACTS = PREFIX + "SELECT_CONTACTS";
    public static final String INVITE = PREFIX + "MEET_INVITE";
    public static final String INVITE_ACTION = PREFIX + "INVITE_ACTION";
    public static final String INVITE_MEMBERS = PREFIX + "INVITE_MEMBERS";
    public static final String MISSED_CALL = PREFIX + "MISSED_CALL";
    public static final String MONITOR = PREFIX + "MONITOR";
    public static final String OPEN_FEED = PREFIX + "OPEN_FEED";
    public static final String VOICE_RECORDING = PREFIX + "VOICE_RECORDING";

    private IntentActions() {
    }
}
