package app.signature.decline;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.SignFolder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.binder.client.LoggerProvider;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.layOut;
import static com.belrazo.mepwl.Views.text;

/** The demo user opens the files of the conversation that holds an e-sign request for him (seed.json),
 *  taps Decline, types a reason and declines: the engine holds the request declined with his reason. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeclineSignTest {
    @Test
    public void signerDeclinesWithAReason() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Store store = new BinderSdkImpl().store();
        Activity files = Conversations.openChat(app, Conversations.openList(app, home), "Project Kickoff");
        Conversations.openTab(files, "Files");
        AppRunner.run(2000);
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        openSignFolder(list, adapter);
        View decline = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getEntity() instanceof SignatureFile) {
                decline = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btn_decline);
            }
        }
        assertNotNull("Decline on the e-sign row: " + text(list), decline);
        assertTrue("Decline enabled", decline.isShown() && decline.isEnabled());
        Conversations.tap(decline);
        AppRunner.run(1000);

        ShadowActivity.IntentForResult reasonIntent = shadowOf(files).getNextStartedActivityForResult();
        assertNotNull("decline reason screen started", reasonIntent);
        Activity reason = app.launch(screenOf(reasonIntent.intent), reasonIntent.intent);
        AppRunner.run(1000);
        // the engine tells of a change to the request (not its deletion): the reason screen stays, with no deleted alert
        Lists.publish((BinderSdkImpl) LoggerProvider.getInstance(), "board-project", "signature-nda", "UPDATE");
        AppRunner.run(1000);
        for (android.content.Intent started; (started = shadowOf(reason).getNextStartedActivity()) != null; ) {
            assertFalse("deleted alert on an update", started.getComponent() != null && MXAlertDialog.class.getName().equals(started.getComponent().getClassName()));
        }
        ((EditText) reason.findViewById(R.id.et_reason)).setText("Wrong address");
        app.save(reason);
        Conversations.menu(reason, R.id.menu_item_text);
        AppRunner.run(500);
        assertTrue("reason screen closed", reason.isFinishing());
        shadowOf(files).receiveResult(reasonIntent.intent, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        AppRunner.run(2000);
        app.save(files);

        assertEquals("e-sign declined", 40L, store.getLong("board-project", "signature-nda", "status"));
        String signee = null;
        for (String id : Lists.ids(store, "board-project", "signee")) {
            if ("user-demo".equals(store.get("board-project", id, "user_id"))) signee = id;
        }
        assertEquals("Wrong address", store.getString("board-project", signee, "msg"));

        // the request's Sign activities list each signer with his state and the reason
        // the updates to the request leave the files screen in the e-sign folder
        assertTrue("files screen in the e-sign folder: " + Conversations.fileNames(files), Conversations.fileNames(files).contains("NDA.pdf"));
        Conversations.fileAction(files, "NDA.pdf", files.getString(R.string.Sign_Activities));
        AppRunner.run(500);
        android.content.Intent open = shadowOf(files).getNextStartedActivity();
        assertNotNull("sign activities started", open);
        Activity activities = app.launch(screenOf(open), open);
        AppRunner.run(2000);
        app.save(activities);
        View signers = activities.findViewById(android.R.id.list);
        assertTrue("signers listed", signers.isShown());
        String shown = text(signers);
        assertTrue("signer, state and reason: " + shown, shown.contains("Demo")
                && shown.contains(files.getString(R.string.DECLINED)) && shown.contains("\"Wrong address\""));
        // a change to the request refreshes the list: no deleted alert
        Lists.publish((BinderSdkImpl) LoggerProvider.getInstance(), "board-project", "signature-nda", "UPDATE");
        AppRunner.run(1000);
        for (android.content.Intent started; (started = shadowOf(activities).getNextStartedActivity()) != null; ) {
            assertFalse("deleted alert on the sign activities", MXAlertDialog.class.getName().equals(started.getComponent().getClassName()));
        }

        // the chat tells of it in words
        Conversations.openTab(files, "Chat");
        android.widget.ListView feed = files.findViewById(R.id.chat_list);
        for (int w = 0; !Views.text(feed).contains("declined to sign a document") && w < 30; w++) {
            AppRunner.run(100);
            Views.layOut(feed);
        }
        app.save(files);
        assertTrue("chat shows: " + Views.text(feed), Views.text(feed).contains("declined to sign a document"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenOf(android.content.Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Taps the e-sign folder's row on the files screen. */
    private static void openSignFolder(RecyclerView list, FilesAdapter adapter) {
        layOut(list);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getEntity() instanceof SignFolder) {
                Conversations.tap(list.findViewHolderForAdapterPosition(i).itemView);
            }
        }
        AppRunner.run(2000);
        layOut(list);
    }
}
