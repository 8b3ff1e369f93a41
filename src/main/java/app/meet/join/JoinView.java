/*
 * Callbacks through which a join presenter reports errors, messages, a successful join and the
 * meet's end to the screen.
 */
package app.meet.join;

import android.os.Bundle;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.sdk.meet.model.Meet;

public interface JoinView extends BaseView {
    void showJoinError(int errorCode, String message);
    void showMessage(String message);

    void onAnonymousJoined(String meetID);

    void onMeetJoined(Meet meet, Bundle meetArgs);

    void onMeetEnded();
}
