package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From a conversation's files, add a note, write it and tap Done; the files list shows it. */
@RunWith(RobolectricTestRunner.class)
public class WebNoteTest {
    @Test
    public void savedNoteIsListedInTheConversationFiles() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        Activity files = Conversations.openFiles(app, home, "Site Survey");
        View note = Conversations.addEntry(files, files.getString(R.string.Note));
        Conversations.tap(note);
        Activity editor = app.follow(1, 3000);
        assertTrue("note editor, got " + editor, editor instanceof WebNoteActivity);
        AppRunner.run(1000);

        MXWebView page = editor.findViewById(R.id.cw_wv_editor);
        Conversations.tap(editor.findViewById(R.id.tv_menu_branding_text));
        // the editor page answers the save request through its HtmlEditor bridge
        Object bridge = shadowOf(page).getJavascriptInterface("HtmlEditor");
        ((WEditorFragment.CWJavaScriptInterface) bridge).saveHtml("<html><body><p>Kickoff agenda</p></body></html>");
        AppRunner.run(2000);
        assertTrue("editor closed", editor.isFinishing());

        List<String> names = Conversations.fileNames(files);
        app.save(files);
        assertTrue("files listed: " + names, names.stream().anyMatch(n -> n != null && n.startsWith("Kickoff agenda")));

        // a second note: the screen turns while the link dialog is open, then the user taps Insert
        app.screens.add(files);
        Conversations.tap(Conversations.addEntry(files, files.getString(R.string.Note)));
        Activity second = app.follow(1, 3000);
        AppRunner.run(1000);
        Conversations.tap(second.findViewById(R.id.cw_btn_link));
        AppRunner.run(500);
        second.recreate();
        AppRunner.run(1000);
        Dialog link = ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.cw_et_link_url)).setText("example.com");
        AppRunner.run(100);
        Conversations.tap(link.findViewById(R.id.cw_btn_insert));
        AppRunner.run(500);
        assertFalse("link dialog closed", link.isShowing());
        Context turned = link.getContext();
        while (!(turned instanceof Activity)) turned = ((ContextWrapper) turned).getBaseContext();
        MXWebView turnedPage = ((Activity) turned).findViewById(R.id.cw_wv_editor);
        String script = shadowOf(turnedPage).getLastEvaluatedJavascript();
        assertTrue("link inserted: " + script, script != null && script.contains("http://example.com"));
    }
}
