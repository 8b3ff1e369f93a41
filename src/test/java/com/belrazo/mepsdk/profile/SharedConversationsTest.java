package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import contacts.ContactItem;
import contacts.PeopleListAdapter;

import static org.junit.Assert.assertEquals;

/** Job 59: contacts -> Ann's page lists the conversations demo shares with her ("General"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedConversationsTest {
    @Test
    public void aContactsPageListsTheConversationsSharedWithThem() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity contacts = app.launch(ContactsActivity.class, ContactsActivity.createIntent(home));
        AppRunner.run(3000);
        RecyclerView list = contacts.findViewById(R.id.contact_recycleview);
        List<?> items = ((PeopleListAdapter) list.getAdapter()).getDisplayItems();
        int ann = -1;
        for (int i = 0; i < items.size(); i++) {
            if ("Ann".equals(((UserBase) ((ContactItem<?>) items.get(i)).getEntity()).getFirstName())) ann = i;
        }
        list.scrollToPosition(ann);
        AppRunner.run(300);
        list.findViewHolderForAdapterPosition(ann).itemView.performClick();
        Activity profile = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(profile);

        assertEquals(View.VISIBLE, profile.findViewById(R.id.share_conversation_title).getVisibility());
        RecyclerView shared = profile.findViewById(R.id.share_conversation_list);
        assertEquals(1, shared.getAdapter().getItemCount());
        assertEquals("General", ((TextView) shared.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_chat_title)).getText().toString());
    }
}
