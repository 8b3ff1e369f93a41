package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Views;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.find;
import static com.belrazo.mepwl.Views.texts;

/** From home, search all conversations for a word of a message (seed.json) and see the message;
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

        // a filter applied (shared in Project Kickoff): its screen, opened again, offers Clear All
        tap(search.findViewById(R.id.tv_filter));
        Activity filter = app.follow(1, 3000);
        // the picker below reuses the same screen class, so the filter screen's request is kept for its result
        int filterRequest = shadowOf(search).peekNextStartedActivityForResult().requestCode;
        AppRunner.run(500);
        tap(filter.findViewById(R.id.layout_shared_in));
        Activity channels = app.follow(1, 3000);
        AppRunner.run(1000);
        tap(Views.row(channels.findViewById(R.id.recyclerView), "Project Kickoff"));
        AppRunner.run(300);
        Toolbar bar = channels.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.menu_item_action).isEnabled());
        bar.getMenu().performIdentifierAction(R.id.menu_item_action, 0);
        AppRunner.run(300);
        shadowOf(filter).receiveResult(channels.getIntent(), shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());
        AppRunner.run(300);
        tap(filter.findViewById(R.id.btn_apply));
        AppRunner.run(300);
        ((androidx.activity.ComponentActivity) search).getActivityResultRegistry()
                .dispatchResult(filterRequest, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        AppRunner.run(1000);
        tap(search.findViewById(R.id.tv_filter));
        filter = app.follow(1, 3000);
        AppRunner.run(500);
        app.save(filter);
        MenuItem clearAll = ((Toolbar) filter.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_clear_all);
        assertTrue("Clear All offered while a filter is set", clearAll.isVisible() && clearAll.isEnabled());
        filter.onBackPressed();
        AppRunner.run(500);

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
