// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The chat component of a session (chat.ChatProviderImpl is one).
package com.belrazo.meetsdk;

import java.util.List;

import app.signing.FileInfo;

public interface ParticipantList {

    List<RosterEntry> getParticipants();

    void rename(String name, Callback<Void> callback);

    void invite(FileInfo files, Callback<Void> callback);

    interface RosterListener {
        void onParticipantsAdded(ParticipantList list, List<RosterEntry> entries);

        void onParticipantsRemoved(ParticipantList list, List<RosterEntry> entries);
    }
}
