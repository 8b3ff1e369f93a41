package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.splash.SplashActivity;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed out: a link to a conversation leads to the sign-in screen, and after sign-in the conversation opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkSignedOutTest {
    @Test
    public void conversationLinkSignsInThenOpensTheConversation() throws Exception {
        AppRunner app = new AppRunner();
        app.launch(SplashActivity.class, null);
        app.agree();
        Activity welcome = app.follow(3, 5000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.localhost/applink/binder?action=view&id=board-project"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = welcome.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity takes the link", target);
        app.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), link);
        Activity login = app.follow(1, 8000);
        assertTrue("sign-in screen, got " + login, login instanceof AddAccountActivity);
        AppRunner.run(1500);
        app.save(login);
        // the link's portal is filled in: the user signs in
        assertEquals("demo.localhost", ((EditText) login.findViewById(R.id.login_site_name)).getText().toString());
        AppRunner.signIn(login, "demo@example.com", "Demo1234");
        Activity home = app.follow(1, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        // home hands the held link on to the system, which resolves it to the app again
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the held link is opened", next);
        assertEquals(link.getData(), next.getData());
        target = home.getPackageManager().resolveActivity(next, 0);
        app.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), next);
        Activity chat = app.follow(2, 8000);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(2000);
        app.save(chat);
        Store store = new BinderSdkImpl().store();
        String message = store.getString("board-project", Lists.ids(store, "board-project", "comments").get(0), "text");
        assertTrue(message + " on screen", DeepLinkTest.texts(chat.findViewById(R.id.chat_list)).contains(message));
    }
}
