package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Signed in as demo, a link to a conversation (https app link /applink/binder) opens that conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {
    @Test
    public void conversationLinkOpensTheConversation() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        // the system resolves the tapped link to the app and starts the activity it names
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.localhost/applink/binder?action=view&id=board-project"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = home.getPackageManager().resolveActivity(link, 0);
        assertNotNull("no activity takes the link", target);
        app.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), link);
        Activity chat = app.follow(2, 8000);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(2000);
        app.save(chat);
        // the conversation on screen is the linked one: its message from the engine is listed
        Store store = new BinderSdkImpl().store();
        String message = store.getString("board-project", Lists.ids(store, "board-project", "comments").get(0), "text");
        assertTrue(message + " on screen", texts(chat.findViewById(R.id.chat_list)).contains(message));

        // a link to an item of that conversation whose item number is not a number: the link screen says it is not recognized
        Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://demo.localhost/applink/binder?action=view&id=board-project&object_type=todo&object_seq=abc"));
        bad.addCategory(Intent.CATEGORY_BROWSABLE);
        app.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), bad);
        Activity alert = app.follow(1, 5000);
        assertTrue("alert screen, got " + alert, alert instanceof com.belrazo.binder.ui.util.MXAlertDialog);
        android.app.Dialog dialog = ((com.belrazo.binder.ui.util.MXAlertDialog) alert).getDialog();
        assertTrue("invalid link alert", dialog.isShowing()
                && texts(dialog.getWindow().getDecorView()).contains(alert.getString(R.string.We_could_not_recognize_this_link)));
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(String.valueOf(((TextView) v).getText()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
