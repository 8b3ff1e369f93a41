package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PageDetailActionPanel;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

import api.ApiRequest;
import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.ESignHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.layOut;
import static com.belrazo.mepwl.Views.text;

/** From home the demo user makes an e-sign request in "Project Kickoff" from the content library's template
 *  "Consent.pdf" (seed.json: one role "Client" with a signature field): on the template's page taps Use, picks
 *  ann for the role, Next, reviews the details, Next, Send; the conversation holds the request, sent, with ann
 *  as its signer; the request's details show ann as the one still to sign. Once ann signs, the chat's row of the
 *  sending still tells of the sending and a new row tells of her signing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateSignTest {
    @Test
    public void requestFromTemplateIsSentToAnn() {
        // ann takes part in the conversation
        BinderSdkImpl demo = new BinderSdkImpl();
        demo.signIn("user-demo");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setObjectId("board-project");
        invite.addParam("user_ids", Collections.singletonList("user-ann"));
        assertTrue(demo.createBinder(invite, null).isSuccess());
        demo.signOut();

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity chat = Conversations.openChat(app, Conversations.openList(app, home), "Project Kickoff");
        Activity create = pickSigner(app, chat, "Ann");
        // Next: the template is copied into the conversation with ann as its signer; the details show
        Conversations.menu(create, R.id.menu_content_library_esign_next);
        AppRunner.run(3000);
        app.save(create);
        Store store = new BinderSdkImpl().store();
        List<String> sigs = Lists.ids(store, "board-project", ESignHandler.SIGNATURES);
        String sig = sigs.get(sigs.size() - 1);
        assertEquals("Consent.pdf", store.getString("board-project", sig, "name"));
        Conversations.menu(create, R.id.menu_item_next);
        AppRunner.run(3000);
        app.save(create);

        // preview, Send
        Conversations.menu(create, R.id.menu_item_send);
        AppRunner.run(3000);
        app.save(create);
        assertEquals("request sent", ESignHandler.IN_PROGRESS, store.getLong("board-project", sig, "status"));
        List<String> signees = Lists.ids(store, "board-project", ESignHandler.SIGNEES);
        String signee = null;
        for (String s : signees) {
            if (sig.equals(store.get("board-project", s, "signature"))) signee = s;
        }
        assertEquals("ann signs it", "user-ann", store.getString("board-project", signee, "user_id"));
        assertTrue("form closed", create.isFinishing());
        assertEquals("template used once", 1L, store.getLong("board-library", "signature-template-consent", "used_count"));

        // the conversation's Actions tab, still open, lists it
        RecyclerView list = chat.findViewById(R.id.recyclerview_actions);
        for (int t = 0; !text(list).contains("Consent.pdf") && t < 30; t++) AppRunner.run(100);
        app.save(chat);
        assertTrue("actions list shows: " + text(list), text(list).contains("Consent.pdf"));
        // its sections' headers: "Your turn" (the seed's NDA.pdf waits on the demo user) and "Pending" (this one, on ann)
        assertTrue("sections: " + text(list), text(list).contains(chat.getString(R.string.Your_Turn) + "| (1)|"));
        assertTrue("sections: " + text(list), text(list).contains(chat.getString(R.string.Pending) + "| (1)|"));

        // its details: ann is the one who has still to sign
        View row = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            if (text(v).contains("Consent.pdf")) row = v;
        }
        Conversations.tap(row);
        AppRunner.run(1000);
        Activity detail = app.launch(MXStackActivity.class, shadowOf(chat).getNextStartedActivity());
        AppRunner.run(2000);
        layOut(detail.findViewById(R.id.recyclerView));
        app.save(detail);
        ViewGroup signers = detail.findViewById(R.id.step_container);
        assertEquals("one row per signer", 1, signers.getChildCount());
        assertTrue(((TextView) signers.getChildAt(0).findViewById(R.id.tv_assign_name)).getText().toString().startsWith("Ann"));
        assertEquals(create.getString(R.string.Signing_x), ((TextView) signers.getChildAt(0).findViewById(R.id.trans_step_label)).getText().toString());
        assertEquals("0/1", ((TextView) detail.findViewById(R.id.progress_count)).getText().toString());

        // the chat tells of it in words
        Conversations.openTab(chat, "Chat");
        android.widget.ListView feed = chat.findViewById(R.id.chat_list);
        for (int w = 0; !text(feed).contains("sent a file to sign") && w < 30; w++) {
            AppRunner.run(100);
            layOut(feed);
        }
        app.save(chat);
        assertTrue("chat shows: " + text(feed), text(feed).contains("sent a file to sign"));

        // ann signs it on her own device (on the engine the app is connected to): a new row tells of it, the
        // earlier one still tells of the sending
        BinderSdkImpl engine = (BinderSdkImpl) LoggerProvider.getInstance();
        engine.signIn("user-ann");
        ApiRequest adopt = new ApiRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        adopt.setObjectId("board-project");
        adopt.setItemId(signee);
        adopt.addParam("resource_path", "ann-signature.png");
        assertTrue(engine.createBinder(adopt, null).isSuccess());
        ApiRequest sign = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        sign.setObjectId("board-project");
        sign.setItemId(sig);
        assertTrue(engine.createBinder(sign, null).isSuccess());
        engine.signIn("user-demo");
        assertEquals("ann signed", ESignHandler.FINISHED, store.getLong("board-project", sig, "status"));
        for (int w = 0; !text(feed).contains("Ann Baker completed signing") && w < 30; w++) {
            AppRunner.run(100);
            layOut(feed);
        }
        feed.requestLayout();
        AppRunner.run(500);
        app.save(chat);
        assertTrue("chat shows: " + text(feed), text(feed).contains("Ann Baker completed signing"));
        assertTrue("the earlier row keeps its words: " + text(feed), text(feed).contains("Demo User sent a file to sign"));
    }

    /** The conversation's Actions tab -> + Add -> Library -> Sales Library -> Consent.pdf -> Use -> the role's
     *  Select… -> the signer in the picker: returns the form, the role showing the signer. */
    public static Activity pickSigner(AppRunner app, Activity chat, String signer) {
        Conversations.addAction(chat, chat.getString(R.string.Library));
        Activity library = app.follow(1, 3000);
        AppRunner.run(2000);
        Conversations.tap(Views.row(library.findViewById(R.id.recyclerView), "Sales Library"));
        Activity folder = app.follow(1, 3000);
        AppRunner.run(2000);
        app.save(folder);
        View consent = Views.row(folder.findViewById(R.id.recyclerView), "Consent.pdf");
        assertNotNull("the library offers the e-sign template: " + text(folder.findViewById(R.id.recyclerView)), consent);
        Conversations.tap(consent);
        // the navigator starts the page viewer from the application
        android.content.Intent open = null;
        for (int t = 0; open == null && t < 30; t++, AppRunner.run(100)) {
            for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && PagerActivity.class.getName().equals(i.getComponent().getClassName())) open = i;
            }
        }
        assertNotNull("the page viewer started", open);
        Activity page = app.launch(PagerActivity.class, open);
        AppRunner.run(2000);
        PageDetailActionPanel panel = page.findViewById(R.id.page_action_panel);
        if (!panel.getToolbar().isShown()) {
            panel.onPageTap();
            AppRunner.run(200);
        }
        app.save(page);
        assertTrue("page toolbar shown", panel.getToolbar().isShown());
        // "Use" on the template's page
        android.view.MenuItem use = panel.getToolbar().getMenu().findItem(R.id.menu_item_next);
        assertTrue("Use shown and enabled", use != null && use.isVisible() && use.isEnabled());
        assertTrue("Use", panel.getToolbar().getMenu().performIdentifierAction(R.id.menu_item_next, 0));
        Activity create = app.launch(CreateSignActivity.class, shadowOf(page).getNextStartedActivity());
        AppRunner.run(2000);
        app.save(create);
        assertEquals("Select signers", Views.title(create.findViewById(R.id.toolbar)));
        RecyclerView roles = create.findViewById(R.id.select_signer_recycler);
        assertEquals("the roles list starts at the top of the screen", 0, roles.getTop());
        layOut(roles);
        assertEquals("roles of the template: " + text(roles), 1, roles.getAdapter().getItemCount());
        assertTrue(text(roles).contains("Client"));

        // pick the signer for the role
        TextView pickSigner = roles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_signer_subtitle);
        assertEquals("Select…", pickSigner.getText().toString());
        Conversations.tap(pickSigner);
        AppRunner.run(500);
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertNotNull("signer picker started", pick);
        Activity picker = app.launch(MXStackActivity.class, pick.intent);
        AppRunner.run(2000);
        app.save(picker);
        RecyclerView members = picker.findViewById(R.id.recyclerView);
        layOut(members);
        int row = -1;
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            if (text(members.findViewHolderForAdapterPosition(i).itemView).contains(signer)) row = i;
        }
        assertTrue(signer + " listed: " + text(members), row >= 0);
        Conversations.tap(members.findViewHolderForAdapterPosition(row).itemView);
        AppRunner.run(1000);
        assertTrue("picker closed", picker.isFinishing());
        shadowOf(create).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.run(1000);
        layOut(roles);
        assertTrue(signer + " picked: " + text(roles), text(roles).contains(signer));
        return create;
    }
}
