package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The invite screen (home -> profile button -> Contacts -> "+" -> invite a colleague) shows the org's invite link (web app config read with
 *  READ_APP_CONFIG) and "Copy" puts it on the clipboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteLinkTest {
    @Test
    public void inviteLinkIsShownAndCopied() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity index = Contacts.invite(app, Contacts.openContacts(app, home), R.id.menu_invite_internal);
        TextView link = index.findViewById(R.id.tv_invite_link);
        for (int t = 0; !link.getText().toString().startsWith("https://") && t < 50; t++) AppRunner.run(100);
        app.save(index);
        String token = new BinderSdkImpl().store().getString("org-demo", Store.SELF, "invitation_token");
        assertTrue("link shown: " + link.getText(), token != null
                && link.getText().toString().equals("https://demo.localhost/groupjoin?action=rm_invite&token=" + token));
        Contacts.tap(index.findViewById(R.id.tv_invite_link_copy));
        ClipboardManager cm = (ClipboardManager) index.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link.getText().toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
