package app.binder.model;

import com.belrazo.binder.model.entity.Binder2;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Meeting settings entity that exposes only the auto_recording property.
 */
public class MeetSettings extends Binder2 {

    private AtomicReference<String> meetKeyCache = new AtomicReference<>();

    public boolean isAutoRecording() {
        return getBoolean("auto_recording");
    }


    /** The board (e.g. a service request) has attachments. */
    public boolean hasAttachments() {
        return getBoolean("has_attachments");
    }

    /** The meet has past (left or removed) members. */
    public boolean isPastMembers() {
        return !getRemovedUsers().isEmpty();
    }
}
