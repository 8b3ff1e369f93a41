package todo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.ActionsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.withText;
import static com.belrazo.mepwl.Views.text;
import static org.junit.Assert.assertFalse;

/** From home the user opens the conversation, its Actions tab and the to-do, comments on it and marks it complete;
 *  the details screen shows the comment and "Completed", and the engine holds both. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompleteTodoTest {
    @Test
    public void todoIsCommentedAndCompleted() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        // the seeded "Plans" holds the open to-do "Buy milk"
        String boardId = "board-plans";

        // the conversation's actions list (the server answers its to-do list a moment later), then a tap on the to-do's row
        Dispatcher engine = ((BinderSdkImpl) LoggerProvider.getInstance()).dispatcher();
        engine.onList(ActionsHandler.TODOS, c -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            c.subscribe(Lists.topic(c.objectId(), ActionsHandler.TODOS));
            c.reply(new ResponseData().put(ActionsHandler.TODOS, Lists.records(c.store(), c.objectId(), ActionsHandler.TODOS))
                    .put("data", Lists.ids(c.store(), c.objectId(), ActionsHandler.TODOS)));
        }, 300));
        Activity list = Conversations.openChat(app, Conversations.openList(app, home), "Plans");
        Conversations.openTab(list, "Actions");
        engine.onList(ActionsHandler.TODOS, null);
        RecyclerView rows = list.findViewById(R.id.recyclerview_actions);
        // the engine reports the conversation loaded again (as after going offline and back): the to-do is listed once
        ((BinderSdkImpl) LoggerProvider.getInstance()).publish(BinderSdkImpl.objectTopic(boardId), new ResponseData().put("state", "BOARD_STATE_READY"));
        AppRunner.run(1000);
        Views.layOut(rows);
        assertEquals("to-do listed once: " + Views.texts(rows), 1, java.util.Collections.frequency(Views.texts(rows), "Buy milk"));
        View row = withText(rows, "Buy milk");
        assertNotNull("row of the to-do", row);
        while (row.getParent() != rows) row = (View) row.getParent();
        Conversations.tap(row);
        Activity details = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(details);

        // a comment through the input box
        ((EditText) details.findViewById(R.id.et_input)).setText("Whole milk please");
        AppRunner.run(300);
        Conversations.tap(details.findViewById(R.id.btn_send));
        AppRunner.run(2000);
        // "Mark complete"
        Conversations.tap(details.findViewById(R.id.btn_action_1));
        AppRunner.run(3000);
        app.save(details);

        Store store = new BinderSdkImpl().store();
        String todoId = Lists.ids(store, boardId, ActionsHandler.TODOS).get(0);
        assertTrue("engine: completed", store.getBoolean(boardId, todoId, "is_completed"));
        List<String> comments = Lists.ids(store, boardId, ActionsHandler.TODO_ACTIVITIES);
        assertEquals("engine: one comment", 1, comments.size());
        assertEquals("Whole milk please", store.getString(boardId, comments.get(0), "text"));
        RecyclerView feed = details.findViewById(R.id.recyclerView);
        assertNotNull("screen shows it completed", withText(feed, details.getString(R.string.Completed)));
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        AppRunner.run(500);
        app.save(details);
        View comment = withText(feed, "Whole milk please");
        assertNotNull("screen shows the comment", comment);
        while (comment.getParent() != feed) comment = (View) comment.getParent();
        assertFalse("comment stamped with its time: " + text(comment), text(comment).contains("12:00 AM"));
    }
}
