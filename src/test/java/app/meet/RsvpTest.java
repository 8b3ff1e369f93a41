package app.meet;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.callback.Callback;
import app.callback.MeetManager;
import app.deeplink.MeetUtils;

import api.ApiRequest;
import app.sdk.BinderSdkImpl;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 38: ann invites the demo user to a meeting; demo opens its details and accepts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RsvpTest {
    @Test
    public void acceptingAnInvitationShowsAccepted() {
        BinderSdkImpl ann = new BinderSdkImpl();
        ann.signIn("user-ann");
        long start = System.currentTimeMillis() + 24 * 3600000L;
        ApiRequest schedule = new ApiRequest("SCHEDULE_MEET");
        schedule.addArg("topic", "Budget review");
        schedule.addArg("scheduled_start_time", start);
        schedule.addArg("scheduled_end_time", start + 3600000L);
        String board = ann.createBinder(schedule, null).content.getString("board_id");
        ApiRequest invite = new ApiRequest("MEET_INVITE");
        invite.setObjectId(board);
        invite.addParam("user_ids", Collections.singletonList("user-demo"));
        assertTrue(ann.createBinder(invite, null).isSuccess());
        ann.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        List<UserBinder> meets = new ArrayList<>();
        new MeetManager().loadBindersInRange(0, 0, new Callback<Collection<UserBinder>>() {
            @Override public void onCompleted(Collection<UserBinder> list) { meets.addAll(list); }
            @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
        });
        AppRunner.run(500);
        assertEquals("demo's meetings", 1, meets.size());
        MeetUtils.openMeetHandler(home, meets.get(0));
        Activity details = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(details);
        TextView accept = details.findViewById(R.id.btn_action_2);
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertEquals("Accept", accept.getText().toString());
        accept.performClick();
        AppRunner.run(2000);
        app.save(details);

        String ub = MeetHandler.findUserBoard(ann.store(), "user-demo", board);
        assertEquals(10L, ann.store().getLong("user-demo", ub, "rsvp_status"));
        TextView invitation = details.findViewById(R.id.tv_invitation);
        assertEquals(View.VISIBLE, invitation.getVisibility());
        assertEquals("Invitation accepted", invitation.getText().toString());
    }
}
