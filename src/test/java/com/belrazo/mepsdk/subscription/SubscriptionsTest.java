package com.belrazo.mepsdk.subscription;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The demo user is subscribed to the org's "Company News" channel (seed.json, five posts); home shows
 *  "Your feed"; its "more" tile opens the feed list, and a post opens with its content. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionsTest {
    @Test
    public void subscribedChannelPostsOpenFromHome() {
        // The org's admin has channel subscriptions on (an org capability of the engine).
        new BinderSdkImpl().store().set("org-demo", Store.SELF, "group_caps", "{\"enable_channel_subscription\":true}");
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        app.save(home);

        RecyclerView strip = home.findViewById(R.id.recyclerView_your_feed);
        assertEquals("home shows Your feed", View.VISIBLE, strip.getVisibility());
        assertEquals("four posts and the more tile", 5, strip.getAdapter().getItemCount());
        strip.scrollToPosition(4);
        AppRunner.run(500);
        strip.findViewHolderForAdapterPosition(4).itemView.performClick();
        Activity list = app.follow(1, 3000);
        assertTrue("feed list, got " + list, list instanceof SubscriptionsActivity);
        AppRunner.run(1500);
        app.save(list);

        RecyclerView feeds = list.findViewById(R.id.recyclerView);
        assertEquals("all five posts", 5, feeds.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = feeds.findViewHolderForAdapterPosition(0);
        String title = ((TextView) first.itemView.findViewById(R.id.tv_title)).getText().toString();
        first.itemView.performClick();
        Activity detail = app.follow(1, 3000);
        assertTrue("post, got " + detail, detail instanceof GeneralFeedDetailActivity);
        AppRunner.run(1000);
        app.save(detail);
        assertEquals(title, ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Company News", ((TextView) detail.findViewById(R.id.tv_category)).getText().toString());
    }
}
