package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Contacts -> Ann's page lists the conversations demo shares with her ("General", "Plans"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedConversationsTest {
    @Test
    public void aContactsPageListsTheConversationsSharedWithThem() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity profile = Contacts.openPage(app, home, "Ann");
        RecyclerView shared = profile.findViewById(R.id.share_conversation_list);
        for (int t = 0; shared.getAdapter().getItemCount() == 0 && t < 50; t++) AppRunner.run(100);
        AppRunner.run(300);
        app.save(profile);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.share_conversation_title).getVisibility());
        assertEquals(2, shared.getAdapter().getItemCount());
        // the page's rows carry their own titles; her page offers none of the signed-in user's own settings
        assertEquals(profile.getString(R.string.Email), ((TextView) profile.findViewById(R.id.profile_detail_misc_email)
                .findViewById(R.id.mxprofile_detail_item_title)).getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.item_change_password).getVisibility());
        String titles = "";
        for (int i = 0; i < 2; i++) {
            titles += ((TextView) shared.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_chat_title)).getText() + "|";
        }
        assertTrue("shared: " + titles, titles.contains("General|") && titles.contains("Plans|"));
    }
}
