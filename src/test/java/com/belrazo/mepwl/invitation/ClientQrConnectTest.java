package com.belrazo.mepwl.invitation;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.callback.ProfileInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Client side of the business card: Cleo (a client) scans Carl's card QR from her profile -> his card ->
 * Connect -> the engine relates them (CREATE_RELATION_VIA_QR_TOKEN) and their conversation opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientQrConnectTest {
    @Test
    public void clientScansACardAndIsConnected() {
        Store store = new BinderSdkImpl().store();
        // The org offers scanning; Carl has shown his card.
        store.set("org-demo", Store.SELF, "is_scan_enabled", Boolean.TRUE);
        java.util.Map<String, Object> carlToken = store.create("qr-carl", Store.SELF, "qr_token");
        carlToken.put("user_id", "user-carl");
        carlToken.put("org_id", "org-demo");
        AppRunner app = new AppRunner();
        AppRunner.signIn(app.openSignIn(), "cleo@example.com", "Cleo1234");
        Activity home = app.follow(3, 10000);
        AppRunner.run(2000);

        Activity profile = app.launch(ProfileDetailsActivity.class,
                ProfileDetailsActivity.createExternalIntent(home, ProfileInteractorImpl.getInstance().getBinderInfo()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        profile.findViewById(R.id.ext_profile_scan).performClick();
        AppRunner.run(1000);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).getNextStartedActivity();
        // The scanner (camera path: BusinessCardTest) hands back the text of Carl's code.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "https://demo.localhost/groupjoin?action=qr_invite&token=qr-carl"));
        AppRunner.run(1000);
        app.launch(MoxoSchemeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity card = app.follow(1, 3000);
        AppRunner.run(1000);
        assertTrue("Carl's card: " + card, card instanceof BusinessCardActivity);
        card.findViewById(R.id.business_card_connect).performClick();
        AppRunner.run(3000);
        Activity chat = app.follow(1, 3000);
        app.save(chat);
        assertTrue("conversation with Carl, got " + chat, chat instanceof OpenChat.ChatActivity);

        boolean related = false;
        for (String id : store.itemIds("user-cleo")) {
            related |= "user-carl".equals(store.getString("user-cleo", id, "user_id")) && "relation".equals(store.get("user-cleo", id, "kind"));
        }
        assertTrue("engine relates Cleo and Carl", related);
        boolean connected = false;
        for (String board : store.objectIds("board")) {
            Set<String> users = new HashSet<>();
            for (String id : store.itemIds(board, "board_user")) {
                users.add(store.getString(board, id, "user_id"));
            }
            connected |= users.equals(new HashSet<>(Arrays.asList("user-cleo", "user-carl")));
        }
        assertTrue("engine holds Cleo's conversation with Carl", connected);
    }
}
