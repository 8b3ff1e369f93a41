package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepwl.Views.find;

/** Rule: a query of blanks only is not searched; the search screen stays on its first page. A word nothing holds
 *  shows "0 results" and "No results found", apart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobalSearchBlankQueryTest {
    @Test
    public void blankQueryIsNotSearched() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(1000);
        GlobalSearchTest.tap(home.findViewById(R.id.btn_search_app));
        Activity search = app.follow(1, 3000);

        find(search.getWindow().getDecorView(), SearchView.class).setQuery("   ", true);
        AppRunner.run(2000);
        assertEquals(0, ((ViewFlipper) search.findViewById(R.id.global_search_flipper)).getDisplayedChild());

        // a word no message holds: "0 results" and "No results found" are both shown, apart
        find(search.getWindow().getDecorView(), SearchView.class).setQuery("zebra", true);
        AppRunner.run(3000);
        app.save(search);
        android.graphics.Rect count = new android.graphics.Rect(), none = new android.graphics.Rect();
        assertTrue(Views.withText(search.getWindow().getDecorView(), "0 results").getGlobalVisibleRect(count));
        assertTrue(Views.withText(search.getWindow().getDecorView(), "No results found").getGlobalVisibleRect(none));
        assertFalse(count + " overlaps " + none, android.graphics.Rect.intersects(count, none));
    }
}
