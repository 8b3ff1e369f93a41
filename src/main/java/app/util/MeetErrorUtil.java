package app.util;

/**
 * Meet errors that hit an account limit (see UserCapUtil).
 */
public class MeetErrorUtil {

    public static boolean handleMeetLimitCode(int errorCode) {
        return UserCapUtil.handleMeetLimitCode(errorCode);
    }
}
