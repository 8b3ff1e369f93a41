package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;

import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.ESignHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An e-sign request with a client as the signer: Ann, not an admin, opens "Cleo Evans Onboarding" from home, takes the content
 *  library's template "Consent.pdf" (Use), picks her client Cleo for its role, Next, Next, Send; the conversation holds
 *  the request, sent. Ann logs out; Cleo signs in and signs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateSignClientTest {
    @Test
    public void clientSignsTheRequest() {
        // what the library's startup provider does on a device: the app learns when it is in the foreground (log out)
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "ann@example.com", "Ann12345");
        Activity home = app.followTo(DashboardActivity.class, 10000);
        Activity chat = Conversations.openChat(app, Conversations.openList(app, home), "Cleo Evans Onboarding");
        Activity create = CreateSignTest.pickSigner(app, chat, "Cleo");
        Conversations.menu(create, R.id.menu_content_library_esign_next);
        AppRunner.run(3000);
        Conversations.menu(create, R.id.menu_item_next);
        AppRunner.run(3000);
        Conversations.menu(create, R.id.menu_item_send);
        AppRunner.run(3000);
        app.save(create);
        assertTrue("form closed", create.isFinishing());
        Store store = new BinderSdkImpl().store();
        List<String> sigs = Lists.ids(store, "board-cleo", ESignHandler.SIGNATURES);
        assertEquals("the request in Cleo's conversation", 1, sigs.size());
        String sig = sigs.get(0);
        assertEquals("Consent.pdf", store.getString("board-cleo", sig, "name"));
        assertEquals("request sent", ESignHandler.IN_PROGRESS, store.getLong("board-cleo", sig, "status"));

        // Ann logs out (Account -> Log Out); the welcome screen's Log In -> Cleo signs in and signs it
        home = Contacts.logOutAndSignIn(app, home, "cleo@example.com", "Cleo1234", MainActivity.class);
        Activity files = Conversations.openChat(app, home, "Cleo Evans Onboarding");
        Activity document = SignDocumentTest.adoptSignature(app, files, "CE");
        Conversations.tap(SignDocumentTest.signButton(document));
        AppRunner.run(3000);
        app.save(files);
        assertEquals("Cleo signed", ESignHandler.FINISHED, store.getLong("board-cleo", sig, "status"));
        assertTrue("page closed", document.isFinishing());
    }
}
