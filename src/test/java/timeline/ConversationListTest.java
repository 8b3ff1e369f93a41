package timeline;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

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
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.row;
import static com.belrazo.mepwl.Views.find;

/** From home, "View All" conversations lists the user's conversations; a search with no match says so, one
 *  that matches lists that conversation; tapping it opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationListTest {
    @Test
    public void allConversationsAreListedAndOneOpens() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        View viewAll = home.findViewById(R.id.btn_all_conversations);
        assertTrue(viewAll.isShown() && viewAll.isEnabled());
        viewAll.performClick();
        Activity list = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(list);
        RecyclerView timeline = list.findViewById(R.id.timeline_binder_list);
        String shown = "";
        for (int t = 0; !shown.contains("Demo Team") && t < 50; t++, AppRunner.run(100)) shown = text(timeline);
        assertTrue("rows show: " + shown, shown.contains("Welcome to Demo Org") && shown.contains("Project Kickoff")
                && shown.contains("Demo Team"));

        EditText query = find(list.findViewById(R.id.timeline_search_view), EditText.class);
        assertTrue(query.isShown());
        query.setText("Nothing like this");
        View none = list.findViewById(R.id.no_data_view);
        for (int t = 0; !none.isShown() && t < 30; t++) AppRunner.run(100);
        app.save(list);
        assertTrue("no match: " + text(none), none.isShown() && text(none).contains("No results found"));
        query.setText("Kickoff");
        RecyclerView found = list.findViewById(R.id.timeline_binder_filter_list);
        for (int t = 0; !(found.isShown() && text(found).contains("Project Kickoff")) && t < 30; t++) AppRunner.run(100);
        app.save(list);
        assertTrue("one match: " + text(found), found.isShown() && !text(found).contains("Demo Team"));
        View match = row(found, "Project Kickoff");
        assertTrue(match.isShown() && match.isEnabled());
        match.performClick();
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(chat);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        UserBinderVO opened = Parcels.unwrap(chat.getIntent().getParcelableExtra(UserBinderVO.NAME));
        assertEquals("board-project", opened.toUserBinder().getBoardId());
        chat.onBackPressed();
        AppRunner.run(500);

        // the relation conversation with client Erin, whom demo invited: named after her, started by demo
        query.setText("");
        AppRunner.run(1000);
        Activity erin = com.belrazo.mepwl.Conversations.openChat(app, list, "Erin Hale");
        app.save(erin);
        assertEquals("Erin Hale", String.valueOf(((androidx.appcompat.app.AppCompatActivity) erin).getSupportActionBar().getTitle()));
        String feed = text(erin.findViewById(R.id.chat_list));
        assertTrue("chat shows: " + feed, feed.contains("started by Demo User"));
        // demo can pick Erin as an e-sign signer there
        com.belrazo.binder.ui.pageview.sign.CreateSignTest.pickSigner(app, erin, "Erin Hale");
    }
}
