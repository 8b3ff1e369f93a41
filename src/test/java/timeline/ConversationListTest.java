package timeline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 16: from home, "View All" conversations lists the user's conversations; tapping one opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationListTest {
    @Test
    public void allConversationsAreListedAndOneOpens() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        home.findViewById(R.id.btn_all_conversations).performClick();
        Activity list = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(list);
        RecyclerView timeline = list.findViewById(R.id.timeline_binder_list);
        String shown = texts(timeline);
        assertTrue("rows show: " + shown, shown.contains("Welcome to Demo Org") && shown.contains("Project Kickoff")
                && shown.contains("Demo Team"));

        row(timeline, "Project Kickoff").performClick();
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(chat);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        UserBinderVO opened = Parcels.unwrap(chat.getIntent().getParcelableExtra(UserBinderVO.NAME));
        assertEquals("board-project", opened.toUserBinder().getBoardId());
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
