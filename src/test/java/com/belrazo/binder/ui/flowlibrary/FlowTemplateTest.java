package com.belrazo.binder.ui.flowlibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepwl.Views;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;
import app.sdk.handlers.FlowHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.belrazo.mepwl.Views.withText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From home the user opens the conversation list's "+" -> New flow conversation (the template library), picks the org's template
 *  (seed.json), taps Use, adds Ann as a viewer and lets himself be added as one, names the conversation, previews and creates it;
 *  the engine holds a flow conversation with the template's steps and the conversation opens. Before, the library opened while
 *  the user's own templates can't be listed ends its loading; the preview's cover page shows the org's logo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTemplateTest {
    private static final String COVER_LOGO = "branding_main_color_rectangle_logo_path";

    @Test
    public void templateIsUsedForANewFlowConversation() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the user's own templates can't be listed for a moment: the library stops loading and shows none
        Dispatcher engine = ((BinderSdkImpl) LoggerProvider.getInstance()).dispatcher();
        engine.onList(FlowHandler.TEMPLATES, c -> c.fail(503, "Service unavailable"));
        Activity timeline = Conversations.openList(app, home);
        Conversations.tap(timeline.findViewById(R.id.fab_home));
        AppRunner.run(500);
        Conversations.tap(timeline.findViewById(R.id.layout_new_flow_conversation));
        Activity library = app.follow(1, 3000);
        AppRunner.run(1500);
        engine.onList(FlowHandler.TEMPLATES, null);
        app.save(library);
        assertEquals("loading ends", View.GONE, library.findViewById(R.id.progress).getVisibility());
        assertTrue("no templates shown", library.findViewById(R.id.empty).isShown());
        library.finish();
        app.screens.add(home);

        // the org has a logo: the preview's cover page shows it
        File logo = new File(home.getCacheDir(), "org-logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new BinderSdkImpl().store().set("org-demo", Store.SELF, COVER_LOGO, logo.getPath());
        Activity chat = newFlow(app, home, "Acme onboarding");

        Store store = new BinderSdkImpl().store();
        List<String> flows = new ArrayList<>();
        for (String board : store.objectIds("board")) {
            if (store.getBoolean(board, Store.SELF, "is_workflow")) flows.add(board);
        }
        assertEquals("flow conversations: " + flows, 1, flows.size());
        String board = flows.get(0);
        assertEquals("Acme onboarding", store.getString(board, Store.SELF, "name"));
        assertEquals(2, Lists.ids(store, board, FlowHandler.STEPS).size());
        assertTrue("conversation opens, got " + chat, chat instanceof OpenChat.ChatActivity);
    }

    /** Home -> conversation list's "+" -> New flow conversation -> the org's template -> Use -> Next (joining as a viewer)
     *  -> the name -> preview (its cover page shows the org's logo if it has one) -> create: returns the new conversation's screen. */
    public static Activity newFlow(AppRunner app, Activity home, String title) {
        // the conversation list's "+" -> New flow conversation
        Activity timeline = Conversations.openList(app, home);
        Conversations.tap(timeline.findViewById(R.id.fab_home));
        AppRunner.run(500);
        Conversations.tap(timeline.findViewById(R.id.layout_new_flow_conversation));
        Activity library = app.follow(1, 3000);
        AppRunner.run(1500);
        app.save(library);
        assertEquals("Flow templates", Views.title(library.findViewById(R.id.toolbar)));
        RecyclerView templates = library.findViewById(R.id.rv_templates);
        assertEquals("templates listed", 1, templates.getAdapter().getItemCount());
        Conversations.tap(templates.getChildAt(0));
        Activity preview = app.follow(1, 3000);
        assertTrue("template preview, got " + preview, preview instanceof UseFlowTemplateActivity);
        item(preview.findViewById(R.id.toolbar), 1001);
        Activity create = app.follow(1, 3000);
        assertEquals("Assign roles", com.belrazo.mepwl.Views.title(create.findViewById(R.id.toolbar)));
        app.save(create);

        // Add viewers -> the contact picker: Ann
        Conversations.tap(create.findViewById(R.id.btn_add_viewers));
        AppRunner.run(500);
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        assertNotNull("contact picker started", pick);
        Activity invite = app.launch(InviteActivity.class, pick.intent);
        AppRunner.run(1000);
        View picker = ((FragmentActivity) invite).getSupportFragmentManager().findFragmentByTag("AddMemberFragment").getView();
        for (int t = 0; withText(picker, "Ann Baker") == null && t < 40; t++) AppRunner.run(100);
        Conversations.tap(Views.row(picker.findViewById(R.id.contact_recycleview), "Ann Baker"));
        AppRunner.run(300);
        Conversations.tap(picker.findViewById(R.id.layout_add_members));
        AppRunner.run(500);
        assertTrue("picker closed", invite.isFinishing());
        shadowOf(create).receiveResult(pick.intent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        AppRunner.run(500);
        app.save(create);
        assertNotNull("Ann listed as a viewer", withText(create.findViewById(R.id.fragment_container), "Ann Baker"));

        Conversations.menu(create, 1000);
        AppRunner.run(500);
        // the template has no roles: the user is offered to join as a viewer
        Conversations.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        AppRunner.run(1000);
        app.save(create);
        EditText name = create.findViewById(R.id.et_flow_name);
        assertTrue("name field on screen", name.isShown() && name.isEnabled());
        assertEquals("Client Onboarding", name.getText().toString());
        name.setText(title);
        Conversations.menu(create, 833);
        AppRunner.run(1500);
        app.save(create);
        ViewPager2 pages = create.findViewById(R.id.pager);
        View tabs = create.findViewById(R.id.tabLayout);
        Conversations.tap((View) withText(tabs, create.getString(R.string.tab_cover)).getParent());
        AppRunner.run(1000);
        app.save(create);
        boolean orgLogo = new BinderSdkImpl().store().get("org-demo", Store.SELF, COVER_LOGO) != null;
        assertEquals("cover page logo drawn", orgLogo, ((ImageView) pages.findViewById(R.id.logo)).getDrawable() != null);
        Conversations.tap((View) withText(tabs, create.getString(R.string.tab_flow)).getParent());
        AppRunner.run(300);
        create.invalidateOptionsMenu();
        AppRunner.run(300);
        item(create.findViewById(R.id.toolbar), 1001);
        Activity chat = app.follow(1, 5000);
        app.save(chat);
        assertTrue("creation closed", create.isFinishing());
        return chat;
    }

    /** Taps the toolbar's menu item, which must be shown and enabled. */
    private static void item(androidx.appcompat.widget.Toolbar bar, int id) {
        android.view.MenuItem item = bar.getMenu().findItem(id);
        assertTrue("menu item " + id + " shown and enabled", item != null && item.isVisible() && item.isEnabled());
        bar.getMenu().performIdentifierAction(id, 0);
    }
}
