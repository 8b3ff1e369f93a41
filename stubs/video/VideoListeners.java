// Stand-in for the audio/video meeting engine (video component), a native SDK no registry serves.
package video;

import androidx.annotation.NonNull;

import com.belrazo.meetsdk.MeetingRoom;

public final class VideoListeners {

    private VideoListeners() {
    }

    public interface LeftListener {
        void onVideoLeft(@NonNull MeetingRoom meetingRoom);
    }
}
