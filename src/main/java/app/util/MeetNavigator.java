/*
 * Decides whether to open the pre-join video preview screen for a meet and opens it when the
 * policy allows. Returns true only when the screen was started. Both methods require meet preview
 * to be enabled in the chat manager. They then apply the same rule: the current user is host and
 * preview is on for hosts, or the user is not host and preview is on for attendees, or preview is
 * always on. For example, an attendee on a binder with attendee preview off and always-on off gets
 * false.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.meet.impl.MeetImpl;

import org.parceler.Parcels;

import app.board.SessionManager;
import core.AppContext;
import app.meet.join.VideoPreviewFragment;

public class MeetNavigator {

    public static boolean openMeetBinder(UserBinder binder, Context context) {
        // Only openMeetBinder checks this app-state block; openMeetWithArgs does not.
        if (AppContext.getAppState().isPreviewBlocked()) {
            return false;
        }

        if (!SessionManager.getInstance().getChatManager().isMeetPreviewEnabled()) {
            return false;
        }

        if ((new MeetImpl(binder).getHost().isMyself() && binder.isPreviewOnForHost())
            || (!new MeetImpl(binder).getHost().isMyself() && binder.isPreviewOnForAttendee()) || binder.isPreviewAlwaysOn()) {

            // The binder is copied into a value object and passed to the preview fragment wrapped
            // with Parceler under the key "UserBinderVO".
            Bundle arguments = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            arguments.putParcelable("UserBinderVO", Parcels.wrap(vo));
            DimenUtil.startFragmentActivity(context, MXStackActivity.class, VideoPreviewFragment.class, arguments);

            return true;
        }

        return false;
    }

    public static boolean openMeetWithArgs(UserBinder binder, Context context, String roomId, String userId, String
            authorization, String chatId) {
        if (!SessionManager.getInstance().getChatManager().isMeetPreviewEnabled()) {
            return false;
        }

        if ((new MeetImpl(binder).getHost().isMyself() && binder.isPreviewOnForHost())
            || (!new MeetImpl(binder).getHost().isMyself() && binder.isPreviewOnForAttendee()) || binder.isPreviewAlwaysOn()) {

            // Instead of the binder, the preview gets room, user, authorization and chat ids
            // through VideoPreviewFragment.createArguments.
            DimenUtil.startFragmentActivity(context, MXStackActivity.class, VideoPreviewFragment.class, VideoPreviewFragment.createArguments(roomId, userId, authorization, chatId));
            return true;
        }

        return false;
    }
}
