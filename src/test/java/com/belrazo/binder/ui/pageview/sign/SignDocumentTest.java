package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.SignFolder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.binder.ui.pageview.PageDetailActionPanel;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.github.gcacace.signaturepad.views.SignaturePad;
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

import app.actions.ActionsCompletedFragment;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.find;
import static com.belrazo.mepwl.Views.layOut;
import static com.belrazo.mepwl.Views.text;

/** The demo user opens the files of the conversation that holds an e-sign request for him (seed.json),
 *  taps Sign, draws his signature on the pad, accepts it and signs. Who has signed: the request's
 *  details, opened from the conversation's completed actions, show him as signed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignDocumentTest {
    @Test
    public void signerSignsTheRequest() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity files = Conversations.openChat(app, Conversations.openList(app, home), "Project Kickoff");
        Activity document = adoptSignature(app, files, "DU");
        BackgroundLayer shown = null;
        for (int w = 0; w < 40 && (shown == null || !(shown.getDrawable() instanceof BitmapDrawable)); w++, AppRunner.run(100)) {
            shown = find(document.getWindow().getDecorView(), BackgroundLayer.class);
        }
        app.save(document);
        // the document's page is drawn (the seed's rendered page of NDA.pdf), not a blank page
        assertTrue("page image shown", shown != null && shown.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals("the document's page", 816, bitmap.getWidth());
        int ink = 0;
        for (int x = 100; x < 700; x++) if (bitmap.getPixel(x, 100) != bitmap.getPixel(10, 10)) ink++;
        assertTrue("the title's letters on the page", ink > 20);
        View signNow = signButton(document);
        // the signing bar: Decline and Signature side by side, no unlabelled check box, no Cancel / Done
        View decline = document.findViewById(R.id.button_e_sign_decline);
        assertTrue("Decline shown", decline.isShown() && decline.isEnabled());
        android.graphics.Rect declineAt = new android.graphics.Rect(), signAt = new android.graphics.Rect();
        decline.getGlobalVisibleRect(declineAt);
        signNow.getGlobalVisibleRect(signAt);
        assertTrue("Signature beside Decline, not over it: " + declineAt + " " + signAt, !android.graphics.Rect.intersects(declineAt, signAt));
        for (int id : new int[]{R.id.page_detail_laser_point, R.id.page_annotation_cancel, R.id.page_annotation_done}) {
            assertTrue("not shown: " + document.getResources().getResourceEntryName(id), !document.findViewById(id).isShown());
        }
        Conversations.tap(signNow);
        AppRunner.run(3000);

        Store after = new BinderSdkImpl().store();
        assertEquals("e-sign finished", 30L, after.getLong("board-project", "signature-nda", "status"));
        assertTrue("page closed", document.isFinishing());

        // the chat tells of it in words
        Conversations.openTab(files, "Chat");
        android.widget.ListView feed = files.findViewById(R.id.chat_list);
        for (int w = 0; !Views.text(feed).contains("completed signing") && w < 30; w++) {
            AppRunner.run(100);
            Views.layOut(feed);
        }
        app.save(files);
        assertTrue("chat shows: " + Views.text(feed), Views.text(feed).contains("completed signing"));

        // who has signed: the conversation's completed actions (the actions list's "more") list the
        // request; its details show each signer with his state
        Conversations.openTab(files, "Actions");
        app.save(files);
        RecyclerView open = files.findViewById(R.id.recyclerview_actions);
        View more = null;
        for (int w = 0; more == null && w < 30; w++, AppRunner.run(100)) more = open.findViewById(R.id.action_view_completed);
        Conversations.tap(more);
        AppRunner.run(500);
        Activity completed = app.launch(MXStackActivity.class, shadowOf(files).getNextStartedActivity());
        AppRunner.run(2000);
        app.save(completed);
        RecyclerView actions = completed.findViewById(R.id.recyclerView);
        layOut(actions);
        View row = null;
        for (int i = 0; i < actions.getAdapter().getItemCount(); i++) {
            View v = actions.findViewHolderForAdapterPosition(i).itemView;
            if (text(v).contains("NDA.pdf")) row = v;
        }
        assertNotNull("completed actions list the request: " + text(actions), row);
        Conversations.tap(row);
        AppRunner.run(1000);
        Activity detail = app.follow(1, 3000);
        AppRunner.run(2000);
        View steps = detail.findViewById(R.id.recyclerView);
        layOut(steps);
        AppRunner.run(500);
        layOut(steps);
        app.save(detail);
        ViewGroup signers = detail.findViewById(R.id.step_container);
        assertEquals("one row per signer: " + text(steps), 1, signers.getChildCount());
        View signer = signers.getChildAt(0);
        assertEquals("Demo User", ((TextView) signer.findViewById(R.id.tv_assign_name)).getText().toString());
        assertEquals("Signed", ((TextView) signer.findViewById(R.id.trans_step_label)).getText().toString());
        assertEquals("Completed", ((TextView) detail.findViewById(R.id.progress_count)).getText().toString());
    }

    /** The conversation's Files tab -> its e-sign folder -> Sign on the request's row; on the adopt-signature screen
     *  draws a signature on the pad, types the initials and accepts it: returns the document opened for signing. */
    static Activity adoptSignature(AppRunner app, Activity files, String initials) {
        Conversations.openTab(files, "Files");
        AppRunner.run(2000);
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        int folder = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getEntity() instanceof SignFolder) folder = i;
        }
        assertTrue("e-sign folder listed: " + text(list), folder >= 0);
        layOut(list);
        Conversations.tap(list.findViewHolderForAdapterPosition(folder).itemView);
        AppRunner.run(2000);
        app.save(files);
        layOut(list);
        View sign = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getEntity() instanceof SignatureFile) {
                sign = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btn_sign);
            }
        }
        assertNotNull("Sign on the e-sign row: " + text(list), sign);
        assertTrue("Sign enabled", sign.isShown() && sign.isEnabled());
        Conversations.tap(sign);
        AppRunner.run(1000);

        // adopt a signature: open the pad, draw, save
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("adopt-signature screen started", next);
        Activity adopt = app.launch(MXSignActivity.class, next);
        AppRunner.run(2000);
        Conversations.tap(adopt.findViewById(R.id.signature_layout));
        AppRunner.run(500);
        ShadowActivity.IntentForResult padIntent = shadowOf(adopt).getNextStartedActivityForResult();
        assertNotNull("signature pad started", padIntent);
        shadowOf(adopt).getNextStartedActivity();
        Activity pad = app.launch(SignatureActivity.class, padIntent.intent);
        AppRunner.run(1000);
        SignaturePad signaturePad = pad.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + (i % 3) * 10, 0));
        }
        signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170, 30, 0));
        assertTrue("signature drawn", !signaturePad.isEmpty());
        Conversations.tap(pad.findViewById(R.id.btn_save));
        AppRunner.run(1000);
        assertTrue("pad closed", pad.isFinishing());
        shadowOf(adopt).receiveResult(padIntent.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        AppRunner.run(1000);
        ((EditText) adopt.findViewById(R.id.ab_editText)).setText(initials);
        AppRunner.run(500);
        app.save(adopt);
        assertTrue("Accept enabled with a signature, a name and initials", adopt.findViewById(R.id.accept_signature).isEnabled());
        assertNotNull("a way back on the bar", ((androidx.appcompat.widget.Toolbar) adopt.findViewById(R.id.toolbar_signature_initials)).getNavigationIcon());
        // the ink reads on its box: the box's colour (its lower edge) is far lighter than the signature's darkest ink
        View box = adopt.findViewById(R.id.signature_layout);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(box.getWidth(), box.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(shot);
        box.getBackground().draw(canvas);
        adopt.findViewById(R.id.signature_image).draw(canvas);
        float dark = 1;
        for (int x = 0; x < shot.getWidth(); x++) for (int y = 0; y < shot.getHeight(); y++) dark = Math.min(dark, android.graphics.Color.luminance(shot.getPixel(x, y)));
        assertTrue("ink " + dark + " on its box", android.graphics.Color.luminance(shot.getPixel(box.getWidth() / 2, box.getHeight() - 12)) - dark > 0.5);

        // accept it: the signature goes onto the signer's fields and the document opens for signing
        Conversations.tap(adopt.findViewById(R.id.accept_signature));
        AppRunner.run(3000);
        Intent page = shadowOf(adopt).getNextStartedActivity();
        assertNotNull("document opened for signing", page);
        assertTrue("adopt screen closed", adopt.isFinishing());
        return app.launch(PagerActivity.class, page);
    }

    /** On the document opened for signing: its Signature button, brought into view (a tap on the page when its toolbars have folded away). */
    static View signButton(Activity document) {
        View signNow = document.findViewById(R.id.button_e_sign_to_sign);
        for (int w = 0; !signNow.isShown() && w < 10; w++, AppRunner.run(800)) {
            // the page's toolbars fold away after a while: a tap on the page brings them back
            if (!document.findViewById(R.id.MX_PageDetail_Primary).isShown()) {
                com.belrazo.binder.ui.page.image.ImagePageContainer onPage = Conversations.onScreen(document, com.belrazo.binder.ui.page.image.ImagePageContainer.class);
                float x = onPage.getWidth() / 2f, y = onPage.getHeight() / 2f;
                long t0 = SystemClock.uptimeMillis();
                onPage.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
                onPage.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        assertTrue("your turn to sign: " + shown(signNow), signNow.isShown() && signNow.isEnabled());
        return signNow;
    }

    private static String shown(View v) {
        StringBuilder out = new StringBuilder();
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            out.append(p.getClass().getSimpleName()).append('/').append(p.getVisibility()).append(' ');
        }
        return out.toString();
    }
}
