/*
 * Turns numeric error codes and provider error enums into MeetError values, each carrying a code
 * and a readable message. A static table, filled once when the class loads, maps known codes to
 * message text. Each factory picks a code, looks up its text there and passes both to the private
 * constructor. A code with no table entry gets an empty message, because the lookup returns null
 * and the constructor keeps its default.
 */
package app.meet.error;

import com.belrazo.meetsdk.MeetError;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

import java.util.HashMap;

/**
 * Class that implements the {@link MeetError} interface
 */
public class MeetErrorImpl implements MeetError {

    /**
     * Shared code-to-text table, read by every factory except fromCodeAndMessage.
     */
    static HashMap<Integer, String> messages = new HashMap<Integer, String>();
    static {
        // Going by their text, entries are grouped by range: 1 to 5 are general, then session from
        // 258, screen share from 513, file presenting from 769, audio from 1025, video from 1281,
        // chat at 1537 and recording at 1793.
        messages.put(Integer.valueOf(1), "Unknown error!");
        messages.put(Integer.valueOf(2), "Invalid parameters!");
        messages.put(Integer.valueOf(3), "Network Proxy connection failed. Please make sure it is valid.");

        messages.put(Integer.valueOf(4), "Connect server failed!");
        messages.put(Integer.valueOf(5), "The API must be called in Main Thread!");
        //Session related
        messages.put(Integer.valueOf(258), "Already in one session, end or leave the session firstly!");
        messages.put(Integer.valueOf(274), "Has not joined session!");
        messages.put(Integer.valueOf(259), "Session invalid, you have quited session or session has been ended!");
        messages.put(Integer.valueOf(260), "Component invalid, component has already been ended or session has been ended!");
        messages.put(Integer.valueOf(261), "Component initialization failed!");


        messages.put(Integer.valueOf(513), "Screen share conference is not ready!");
        messages.put(Integer.valueOf(514), "ScreenShare already in progress!");
        messages.put(Integer.valueOf(515), "No screen share in progress!");
        messages.put(Integer.valueOf(516), "Screen share privilege not acquired");
        messages.put(Integer.valueOf(517), "Start screen share failed!");
        messages.put(Integer.valueOf(531), "ScreenShare isn't in start/resume state!");
        messages.put(Integer.valueOf(518), "Another one is in progress!");
        messages.put(Integer.valueOf(519), "You are not presenter nor host!");
        messages.put(Integer.valueOf(520), "ScreenShare has been stopped!");

        messages.put(Integer.valueOf(769), "File presenting already in progress!");
        messages.put(Integer.valueOf(770), "File presenting privilege not acquired");
        messages.put(Integer.valueOf(771), "Input file doesn't exist!");
        messages.put(Integer.valueOf(772), "Fail to upload file to server!");
        messages.put(Integer.valueOf(784), "No sharing page found!");
        messages.put(Integer.valueOf(775), "Fail to convert file!");

        messages.put(Integer.valueOf(1025), "Audio conference not ready!");
        messages.put(Integer.valueOf(1026), "VOIP already in progress!");
        messages.put(Integer.valueOf(1027), "Audio recording device not found!");
        messages.put(Integer.valueOf(1028), "Audio playback device not found!");


        messages.put(Integer.valueOf(1281), "Video conference not ready!");
        messages.put(Integer.valueOf(1282), "Video already in progress!");
        messages.put(Integer.valueOf(1283), "Camera capture device not found or occupied by other application!");
        messages.put(Integer.valueOf(1284), "Video camera has not been turned on!");
        messages.put(Integer.valueOf(1296), "Has not joined video yet!");

        messages.put(Integer.valueOf(1537), "Chat already in progress!");

        messages.put(Integer.valueOf(1793), "Already started recording");
    }

    private int code;
    private String message = "";

    private MeetErrorImpl(int code, String message) {
        this.code = code;
        // A null message, such as a table miss, leaves the empty default in place, so getMessage
        // never returns null.
        if (message != null) {
            this.message = message;
        }
    }

    /**
     * Only START_CB_DENIED gets its own code, 2052, and every other value falls back to 1. Code
     * 2052 has no table entry, so that error carries an empty message. A null argument throws
     * NullPointerException at the switch.
     */
    public static MeetError fromCallbackError(CBProvider.CBErrorCode error) {
        int errcode = 1;
        switch (error) {
            case START_CB_DENIED:
                errcode = 2052;
                break;
            default:
        }
        return new MeetErrorImpl(errcode, messages.get(Integer.valueOf(errcode)));
    }

    /**
     * Both proxy errors collapse to 3, and any value not listed becomes 1. For example,
     * INVALID_DSID gives 520 with the text stored under 520. INTERNAL_SERVER gives 521, which has
     * no entry and therefore an empty message.
     */
    public static MeetError fromDsError(DSProvider.DSErrorCode error) {
        int errcode = 1;
        switch (error) {
            case INVALID_PARAM:
                errcode = 2;
                break;
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                errcode = 3;
                break;
            case START_DS_DENIED:
                errcode = 518;
                break;
            case STOP_DS_DENIED:
                errcode = 519;
                break;
            case INVALID_DSID:
                errcode = 520;
                break;
            case TIMEOUT_JOINSERVER:
                errcode = 522;
                break;
            case INTERNAL_SERVER:
                errcode = 521;
                break;
            default:
        }
        return new MeetErrorImpl(errcode, messages.get(Integer.valueOf(errcode)));
    }

    /**
     * ERR_VIDEO_NO_DEVICE maps to 1283 and its camera text, and unlisted values map to 1. The
     * codes 1285, 1286 and 6 have no table entry, so those results carry an empty message.
     */
    public static MeetError fromAvError(AVProvider.AVErrorCode error) {
        int errcode = 1;

        switch (error) {
            case TIMEOUT_JOINSERVER:
                errcode = 1286;
                break;
            case ERR_VIDEO_NO_DEVICE:
                errcode = 1283;
                break;
            case INTERNAL_SERVER:
                errcode = 1285;
                break;
            case INVALID_PARAM:
                errcode = 2;
                break;
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                errcode = 3;
                break;
            case INTERNAL:
                errcode = 6;
                break;
            default:
        }

        return new MeetErrorImpl(errcode, messages.get(Integer.valueOf(errcode)));
    }

    /**
     * For example, fromCode(514) gives code 514 with the screen-share text, while an unknown code
     * keeps its number but gets an empty message.
     */
    public static MeetError fromCode(int code) {
        return new MeetErrorImpl(code, messages.get(Integer.valueOf(code)));
    }

    /**
     * Skips the table, so the given text wins even for a known code; null becomes the empty
     * string.
     */
    public static MeetError fromCodeAndMessage(int code, String message) {
        return new MeetErrorImpl(code, message);
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // Produces text such as error code=[2] message=Invalid parameters!
        return "error code=[" + code + "] message=" + message;
    }
}
