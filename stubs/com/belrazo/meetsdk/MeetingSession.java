// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The co-browse component of a meeting (quarara.QuaraRaManager implements it over the co-browse
// engine): shared tabs, drawing tool, controller, recording.
package com.belrazo.meetsdk;

import android.view.View;

import com.belrazo.mxcb.Tab;

import java.util.Collection;

public interface MeetingSession {

    /** Settings to start or join a co-browse session. */
    class MeetingConfig {
        public String userId;
        public String userName;
        public String initialUrl;
        public int color;
    }

    /** Reports a failure of the running session. */
    interface MeetingErrorCallback {
        void onError(MeetError error);
    }

    /** Session events: tool changed (state), controller changed (message), tabs changed, closed. */
    interface MeetingSessionListener {
        void onStateChanged(int state);

        void onMessage(String rosterId);

        void onLeft();

        void onClosed();
    }

    static MeetingConfig createWithUrl(String userName, int color, String url) {
        MeetingConfig config = new MeetingConfig();
        config.userName = userName;
        config.color = color;
        config.initialUrl = url;
        return config;
    }

    void endMeeting(Callback<Void> cb);

    void sendMessage(String message, Callback<Void> cb);

    void start(Callback<Void> cb);

    void setLayout(int toolId, Callback<Void> cb);

    void addMember(Tab tab);

    void removeMember(Tab tab);

    void getCount(Callback<Integer> callback);

    View getView();

    String getMeetingId();

    void renameMeeting(String controller, Callback<Void> cb);

    void startRecording(Callback<Void> cb);

    Collection<Tab> getMembers();

    void setListener(MeetingSessionListener listener);
}
