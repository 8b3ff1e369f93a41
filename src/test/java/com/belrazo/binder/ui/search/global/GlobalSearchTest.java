package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.find;
import static com.belrazo.mepwl.Views.texts;

/** Job 49: from home, search all conversations for a word of a message (seed.json) and see the message;
 *  tapping it opens its conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalSearchTest {
    @Test
    public void keywordFindsTheMessageThatHoldsIt() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        home.findViewById(R.id.btn_search_app).performClick();
        Activity search = app.follow(1, 3000);
        assertTrue("search screen, got " + search, search instanceof OpenGlobalSearch.GlobalSearchActivity);

        SearchView field = find(search.getWindow().getDecorView(), SearchView.class);
        field.setQuery("budget", true);
        AppRunner.run(3000);
        app.save(search);

        List<String> shown = texts(search.findViewById(R.id.layout_search_result_layout));
        assertTrue("results show " + shown, shown.contains("Budget review moved to Friday"));

        View row = find(search.findViewById(R.id.layout_search_result_layout), androidx.recyclerview.widget.RecyclerView.class)
                .getChildAt(1);
        row.performClick();
        Activity chat = app.follow(1, 5000);
        assertTrue("the message's conversation opens, got " + chat, chat instanceof OpenChat.ChatActivity);
    }
}
