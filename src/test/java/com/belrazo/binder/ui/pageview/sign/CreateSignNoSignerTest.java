package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.handlers.ESignHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Rule: Next with a role of the template that has no signer (and is not turned off) is refused: the
 *  user is told to pick a signer for every role, and nothing is made in the conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateSignNoSignerTest {
    @Test
    public void nextWithoutSignerIsRefused() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        int before = Lists.ids(new BinderSdkImpl().store(), "board-project", ESignHandler.SIGNATURES).size();
        // what "Use" on the content library template's page starts
        Activity create = app.launch(CreateSignActivity.class, CreateSignActivity.newIntentFromTemplate(home,
                "board-library", "board-project", "signature-template-consent", new Bundle()));
        AppRunner.run(2000);

        shadowOf(create).clickMenuItem(R.id.menu_content_library_esign_next);
        AppRunner.run(2000);
        app.save(create);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertNotNull("hint shown", hint);
        assertEquals("To continue, select a signer for all roles and disable any you don't need.",
                ((TextView) hint.findViewById(android.R.id.message)).getText().toString());
        assertEquals("nothing made", before, Lists.ids(new BinderSdkImpl().store(), "board-project", ESignHandler.SIGNATURES).size());
        assertFalse("still choosing signers", create.isFinishing());
    }
}
