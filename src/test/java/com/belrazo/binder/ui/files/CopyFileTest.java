package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;
import com.belrazo.mepwl.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Views.find;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A file is copied into another conversation through its "Copy to" action (conversation, then folder; the
 *  folder step alone is seen, and Back returns to the conversation step);
 *  that conversation's files screen lists the copy, the engine holds both; the copy is then renamed there and its
 *  details screen shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CopyFileTest {
    @Test
    public void fileCopiedToAnotherConversationAndRenamed() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversations: Site Survey's survey.txt goes to Demo Team (both the demo user's)
        Store store = new BinderSdkImpl().store();
        String site = "board-site", team = "board-demo-team", file = null;
        for (String id : Lists.ids(store, site, "files")) if ("survey.txt".equals(store.getString(site, id, "name"))) file = id;

        Activity files = Conversations.openFiles(app, home, "Site Survey");
        Conversations.fileAction(files, "survey.txt", files.getString(R.string.Copy_to));
        Activity picker = app.follow(1, 3000);
        AppRunner.run(1500);
        app.save(picker);
        // the conversations the file may go to: tap "Demo Team"
        ListView binders = find(picker.getWindow().getDecorView(), ListView.class);
        View conversationTitle = picker.findViewById(R.id.toolbar_select_binder);
        assertEquals(picker.getString(R.string.Select_Conversation), Views.title(conversationTitle));
        assertTrue("conversation step seen", Views.seen(binders) && Views.seen(conversationTitle));
        tapRow(binders, "Demo Team");
        app.save(picker);
        // the folder step alone is seen: the conversation step's title and list lie under it, hidden
        assertEquals(picker.getString(R.string.Select_Folder), Views.title(picker.findViewById(R.id.toolbar_select_files)));
        assertFalse("conversation title hidden", Views.seen(conversationTitle));
        assertFalse("conversation list hidden", Views.seen(binders));
        // a tap beside COPY HERE, over the conversation list's last row, is the folder step's
        View bar = picker.findViewById(R.id.bottom_container);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float x = at[0] + bar.getWidth() - 10, y = at[1] + bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.run(1500);
        // Back returns to the conversation step; "Demo Team" again
        picker.onBackPressed();
        AppRunner.run(500);
        app.save(picker);
        assertTrue("conversation step seen again", Views.seen(binders) && Views.seen(conversationTitle));
        tapRow(binders, "Demo Team");
        app.save(picker);
        // its folders: copy to its top level, then confirm
        Conversations.tap(picker.findViewById(R.id.btn_action));
        AppRunner.run(500);
        Conversations.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.run(2000);

        assertEquals("original kept", "survey.txt", store.getString(site, file, "name"));
        assertTrue("copy held by the engine", names(store, team).contains("survey.txt"));

        Activity target = Conversations.openFiles(app, home, "Demo Team");
        app.save(target);
        assertTrue("copy listed: " + Conversations.fileNames(target), Conversations.fileNames(target).contains("survey.txt"));

        // rename the copy: the dialog offers its name without the extension
        Conversations.fileAction(target, "survey.txt", target.getString(R.string.Rename_File));
        AppRunner.run(500);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.editText);
        assertEquals("survey", name.getText().toString());
        name.setText("summary");
        Conversations.tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
        for (int i = 0; i < 20 && !Conversations.fileNames(target).contains("summary.txt"); i++) AppRunner.run(250);
        app.save(target);
        assertTrue("renamed copy listed: " + Conversations.fileNames(target), Conversations.fileNames(target).contains("summary.txt"));
        assertEquals("[summary.txt]", names(store, team).toString());
        assertEquals("survey.txt", store.getString(site, file, "name"));

        // the copy's details screen
        Conversations.fileAction(target, "summary.txt", target.getString(R.string.File_Info));
        Activity info = app.follow(1, 3000);
        app.save(info);
        String shown = text(info.getWindow().getDecorView());
        assertEquals(shown, "summary.txt", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(shown, "Demo User", ((TextView) info.findViewById(R.id.tv_uploaded_by)).getText().toString());
        // the toolbar "File info" is at the top of the screen: the name and every other text shown lie under it
        View toolbar = info.findViewById(R.id.toolbar_file_info);
        assertEquals(info.getString(R.string.File_info), Views.title(toolbar));
        assertEquals("toolbar at the top", top(info.findViewById(android.R.id.content)), top(toolbar));
        assertTrue("name shown", info.findViewById(R.id.tv_name).isShown());
        for (View v : Views.all(info.getWindow().getDecorView(), TextView.class)) {
            if (v.isShown() && v.getParent() != toolbar) assertTrue(((TextView) v).getText() + " under the toolbar: " + shown, top(v) >= top(toolbar) + toolbar.getHeight());
        }
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return at[1];
    }

    /** Taps the row of the conversation list that shows {@code name} and lets the step it opens come up. */
    private static void tapRow(ListView list, String name) {
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(name)) row = i;
        assertTrue(name + " offered: " + texts(list), row >= 0);
        View v = list.getChildAt(row);
        assertTrue(name + " shown and enabled", v.isShown() && v.isEnabled());
        list.performItemClick(v, list.getFirstVisiblePosition() + row, list.getItemIdAtPosition(list.getFirstVisiblePosition() + row));
        AppRunner.run(1500);
    }

    private static List<String> names(Store store, String boardId) {
        List<String> out = new ArrayList<>();
        for (String id : Lists.ids(store, boardId, "files")) out.add(store.getString(boardId, id, "name"));
        return out;
    }
}
