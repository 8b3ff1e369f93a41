// Stand-in for the audio/video meeting engine (video component), a native SDK no registry serves.
// There is no video engine: joining succeeds, quitting tells the left listener.
package video;

import android.content.Context;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetingRoom;

import meet.session.SessionCallbacks;
import meeting.sdk.BinderSdk;

public class VideoProvider implements MeetingRoom, SessionCallbacks {

    private VideoListeners.LeftListener leftListener;
    private MeetingRoom.MeetingRoomListener roomListener;

    public VideoProvider(Context context) {
    }

    public void initialize(BinderSdk sdk, Object session) {
    }

    public void setListener(VideoListeners.LeftListener listener) {
        leftListener = listener;
    }

    public void join(MeetingRoom.MeetingRoomListener listener, Callback<Void> callback) {
        roomListener = listener;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void quit(Callback<Void> callback) {
        if (leftListener != null) {
            leftListener.onVideoLeft(this);
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void release() {
        leftListener = null;
        roomListener = null;
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onSessionStopped() {
        release();
    }

    @Override
    public void onSessionFailed() {
    }
}
