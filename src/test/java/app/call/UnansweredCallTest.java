package app.call;

import android.app.Activity;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import api.ApiRequest;
import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.MeetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 1:1 call: demo calls Erin (signed in here) and hangs up before she answers: both call logs read
 *  cancelled, her ring screen closes by itself and her home lists no project for the call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnansweredCallTest {
    @Test
    public void demoHangsUpBeforeErinAnswers() throws Exception {
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "erin@example.com", "Erin1234");
        Activity home = app.followTo(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class, 10000);
        AppRunner.run(2000);
        BinderSdkImpl engine = (BinderSdkImpl) LoggerProvider.getInstance();
        String board = IncomingCallTest.call(engine, "user-demo", "Demo's Call", "user-erin");
        Activity ring = app.follow(1, 5000);
        assertTrue("incoming call screen: " + ring, ring instanceof CallRingingActivity && !ring.isFinishing());
        assertEquals("Demo User", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());
        // demo's call screen -> Leave: his app sends LEAVE_MEET only
        engine.signIn("user-demo");
        ApiRequest leave = new ApiRequest("LEAVE_MEET");
        leave.setObjectId(board);
        assertTrue(engine.createBinder(leave, null).isSuccess());
        engine.signIn("user-erin");
        AppRunner.run(3000);
        assertTrue("ring screen closed", ring.isFinishing() || ring.isDestroyed());
        int logs = 0;
        for (String user : new String[]{"user-demo", "user-erin"}) {
            for (String log : Lists.ids(engine.store(), user, MeetHandler.CALL_LOGS)) {
                if (board.equals(engine.store().getString(user, log, "board_id"))) {
                    assertEquals(user + "'s call log", 200L, engine.store().getLong(user, log, "status"));
                    logs++;
                }
            }
        }
        assertEquals("call logs of the call", 2, logs);
        // back on her home, the call is no project
        android.view.View projects = home.findViewById(R.id.recyclerView_projects);
        com.belrazo.mepwl.Views.layOut(home.getWindow().getDecorView());
        assertTrue("projects: " + com.belrazo.mepwl.Views.texts(projects), !com.belrazo.mepwl.Views.texts(projects).contains("Demo's Call"));
    }
}
