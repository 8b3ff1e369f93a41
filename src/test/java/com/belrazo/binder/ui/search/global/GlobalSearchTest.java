package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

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
        tap(home.findViewById(R.id.btn_search_app));
        Activity search = app.follow(1, 3000);
        assertTrue("search screen, got " + search, search instanceof OpenGlobalSearch.GlobalSearchActivity);
        SearchView field = find(search.getWindow().getDecorView(), SearchView.class);
        assertTrue(field.isShown());
        field.setQuery("budget", false);
        AppRunner.run(300);
        app.save(search);
        // a typed keyword: the page offers where to search it, each type in words and whole on screen
        RecyclerView typeList = search.findViewById(R.id.global_search_type_recyclerView);
        List<String> types = texts(typeList);
        assertTrue("search types in words: " + types, typeList.isShown() && types.contains("Messages") && types.contains("Meetings"));
        View last = typeList.getChildAt(typeList.getChildCount() - 1);
        assertTrue("last type whole on screen", last.getBottom() <= typeList.getHeight());
        field.setQuery("budget", true);
        List<String> shown = null;
        for (int t = 0; t < 30 && (shown == null || !shown.contains("Budget review moved to Friday")); t++) {
            AppRunner.run(200);
            shown = texts(search.findViewById(R.id.layout_search_result_layout));
        }
        app.save(search);
        assertTrue("results show " + shown, shown.contains("Budget review moved to Friday"));
        // the hit is headed by its conversation's name
        assertTrue("results show " + shown, shown.contains("Project Kickoff"));

        View row = find(search.findViewById(R.id.layout_search_result_layout), androidx.recyclerview.widget.RecyclerView.class)
                .getChildAt(1);
        tap(row);
        Activity chat = app.follow(1, 5000);
        assertTrue("the message's conversation opens, got " + chat, chat instanceof OpenChat.ChatActivity);
    }

    static void tap(View v) {
        assertTrue("on screen: " + v, v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }
}
