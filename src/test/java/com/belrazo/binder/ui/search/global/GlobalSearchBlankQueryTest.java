package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Job 49's rule: a query of blanks only is not searched; the search screen stays on its first page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalSearchBlankQueryTest {
    @Test
    public void blankQueryIsNotSearched() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        home.findViewById(R.id.btn_search_app).performClick();
        Activity search = app.follow(1, 3000);

        find(search.getWindow().getDecorView(), SearchView.class).setQuery("   ", true);
        AppRunner.run(2000);
        assertEquals(0, ((ViewFlipper) search.findViewById(R.id.global_search_flipper)).getDisplayedChild());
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
}
