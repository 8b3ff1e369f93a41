package proxy;

import com.belrazo.audio.AudioErrorCode;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingSdk;

import error.MeetErrors;

public final class ErrorMapper{
    /**
     * Any id not listed maps to fromCode(1). Module 10 uses its own ids, and id 31 also depends on
     * the meeting mode. Every other module type is compared with AudioErrorCode values.
     */
    public static MeetError toErrorCode(MeetingSdk.MeetingMode mode, final int moduleType, int errorId){
        MeetError error = MeetErrors.fromCode(1);
        if(moduleType == 10){
            switch (errorId){
                case 31:{
                    error = (mode == MeetingSdk.MeetingMode.Audio) ? MeetErrors.fromCode(1027) : MeetErrors.fromCode(1283);
                }
                break;
                case 32:{
                    error = MeetErrors.fromCode(1028);
                }
                break;
            }
        }else{
            // Both proxy failures, password and connect, map to the same error.
            if (errorId == AudioErrorCode.NETWORK_PROXY_PASSWD.getValue() || errorId == AudioErrorCode.NETWORK_PROXY_FAILED.getValue()){
                error = MeetErrors.fromCode(3);
            }
            else if (errorId == AudioErrorCode.INVALID_STATE.getValue()){
                error = MeetErrors.fromCode(1030);
            }
            else if (errorId == AudioErrorCode.TIMEOUT_JOINSERVER.getValue()){
                error = MeetErrors.fromCode(1031);
            }
            else if (errorId == AudioErrorCode.INTERNAL_SERVER.getValue()){
                error = MeetErrors.fromCode(1033);
            }
            else if (errorId == AudioErrorCode.AUDIO_CREATE_WEBRTC.getValue()){
                error = MeetErrors.fromCode(1034);
            }
            else if (errorId == AudioErrorCode.AUDIO_DEVICE_PLAYBACK.getValue() ||
                    errorId == AudioErrorCode.AUDIO_DEVICE_RECORDING.getValue()){
                error = MeetErrors.fromCode(1032);
            }
        }
        return error;
    }
}
