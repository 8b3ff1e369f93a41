package app.meet.incoming;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Drives a ringing screen: joins when accepted, answers the RSVP when declined.
 */
public interface IncomingMeetPresenter {
    void attachView(MeetView view);

    void detachView();

    void cleanup();

    void setData(UserBinder caller);

    void checkAndJoin(String meetKey);

    void dismissCall(boolean dismissImmediate);

    boolean isHiddenCaller(@NonNull UserBase caller);

    boolean canShowDisplayId();

    boolean isPrivacyPushAllowed();
}
