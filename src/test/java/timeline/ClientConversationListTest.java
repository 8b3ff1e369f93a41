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

/** The client's side: Erin (demo's client) -> Contacts -> Demo's page: their shared conversation is named after demo, and so is its chat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientConversationListTest {
    /** Erin (demo's client) -> Contacts -> Demo's page: their shared conversation is named after demo, and so is its chat. */
    @Test
    public void clientSeesHerConversationNamedAfterDemo() {
        AppRunner app = new AppRunner();
        com.belrazo.mepwl.AppRunner.signIn(app.openSignIn(), "erin@example.com", "Erin1234");
        Activity home = app.followTo(com.belrazo.mepsdk.internal.dashboard.DashboardActivity.class, 10000);
        Activity page = com.belrazo.mepwl.Contacts.openPage(app, home, "Demo");
        RecyclerView shared = page.findViewById(R.id.share_conversation_list);
        for (int t = 0; shared.getAdapter().getItemCount() == 0 && t < 50; t++) AppRunner.run(100);
        AppRunner.run(300);
        app.save(page);
        assertTrue("page texts: " + text(page.getWindow().getDecorView()), !text(page.getWindow().getDecorView()).contains("Backup user info"));
        View row = shared.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Demo User", ((android.widget.TextView) row.findViewById(R.id.tv_chat_title)).getText().toString());
        assertTrue(row.isShown() && row.isEnabled());
        row.performClick();
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        app.save(chat);
        assertEquals("Demo User", String.valueOf(((androidx.appcompat.app.AppCompatActivity) chat).getSupportActionBar().getTitle()));
        assertTrue(text(chat.findViewById(R.id.chat_list)).contains("started by Demo User"));
    }
}
