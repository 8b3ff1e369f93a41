package com.belrazo.mepsdk.internal.dashboard;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AddAccountTest;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.belrazo.mepwl.Contacts.tap;
import static com.belrazo.mepwl.Views.row;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A client with the dashboard home (Erin) finds her team (Demo User) on home; View all -> the whole list,
 *  its chat -> their conversation; back on home, her team's call -> the call screen, and demo is rung. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientTeamTest {
    @Test
    public void clientOpensHerTeamsConversation() {
        AppRunner app = new AppRunner();
        Activity home = AddAccountTest.signInAsErin(app);
        RecyclerView team = home.findViewById(R.id.recyclerView_relations);
        for (int t = 0; !text(team).contains("Demo User") && t < 50; t++) AppRunner.run(100);
        app.save(home);
        assertEquals("Your team", text(home.findViewById(R.id.tv_relations_title)).replace("|", ""));
        assertTrue("team on home: " + text(team), text(team).contains("Demo User"));
        tap(home.findViewById(R.id.btn_all_relations));
        Activity all = app.follow(1, 5000);
        RecyclerView list = all.findViewById(R.id.recyclerView);
        for (int t = 0; !text(list).contains("Demo User") && t < 50; t++) AppRunner.run(100);
        app.save(all);
        assertEquals("Your team", title(all.findViewById(R.id.toolbar)));
        HomeTest.chatOpensErinsConversation(app, row(list, "Demo User")).onBackPressed();
        AppRunner.run(1000);
        all.onBackPressed();
        AppRunner.run(1000);
        HomeTest.callRings(app, team, "Demo User", "user-demo", "user-erin");
    }
}
