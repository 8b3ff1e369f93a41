package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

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

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            out.add(String.valueOf(((TextView) v).getText()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
