/*
 * Turns a module type and a numeric error id into a MeetError. For module type 10 only ids 31 and
 * 32 are matched, and for 31 the meeting mode also counts. Any other module is compared against
 * AudioErrorCode values. An id that matches nothing yields code 1.
 */
package proxy;

import com.belrazo.audio.AudioErrorCode;
import app.meet.error.MeetErrorImpl;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingSdk;


public final class ErrorMapper{
    public static MeetError toErrorCode(MeetingSdk.MeetingMode mode, final int moduleType, int errorId){
        // Default result, kept for every unmatched id in either branch.
        MeetError error = MeetErrorImpl.fromCode(1);
        if(moduleType == 10){
            switch (errorId){
                case 31:{
                    // Only Audio mode gets 1027; any other mode, including null, gets 1283.
                    error = (mode == MeetingSdk.MeetingMode.Audio) ? MeetErrorImpl.fromCode(1027) : MeetErrorImpl.fromCode(1283);
                }
                break;
                case 32:{
                    error = MeetErrorImpl.fromCode(1028);
                }
                break;
            }
        }else{
            // Both proxy error values share code 3, and below, both audio device errors share
            // 1032; the first matching branch wins.
            if (errorId == AudioErrorCode.NETWORK_PROXY_PASSWD.getValue() || errorId == AudioErrorCode.NETWORK_PROXY_FAILED.getValue()){
                error = MeetErrorImpl.fromCode(3);
            }
            else if (errorId == AudioErrorCode.INVALID_STATE.getValue()){
                error = MeetErrorImpl.fromCode(1030);
            }
            else if (errorId == AudioErrorCode.TIMEOUT_JOINSERVER.getValue()){
                error = MeetErrorImpl.fromCode(1031);
            }
            else if (errorId == AudioErrorCode.INTERNAL_SERVER.getValue()){
                error = MeetErrorImpl.fromCode(1033);
            }
            else if (errorId == AudioErrorCode.AUDIO_CREATE_WEBRTC.getValue()){
                error = MeetErrorImpl.fromCode(1034);
            }
            else if (errorId == AudioErrorCode.AUDIO_DEVICE_PLAYBACK.getValue() ||
                    errorId == AudioErrorCode.AUDIO_DEVICE_RECORDING.getValue()){
                error = MeetErrorImpl.fromCode(1032);
            }
        }
        return error;
    }
}
