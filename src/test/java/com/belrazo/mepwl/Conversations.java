package com.belrazo.mepwl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.mepsdk.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.ChatFileCreator;
import app.callback.UserBinderInteractorImpl;

import static com.belrazo.mepwl.Views.keep;
import static com.belrazo.mepwl.Views.layOut;
import static com.belrazo.mepwl.Views.text;
import static com.belrazo.mepwl.Views.withText;
import static com.belrazo.mepwl.Views.texts;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps that the chat, files and actions jobs share: a conversation made through the app's own requests or
 *  opened from the list, a message or file sent into it, and its files screen. */
public final class Conversations {
    private Conversations() {
    }

    public static UserBinder create(String name) {
        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2(name, false, false, keep(conversation));
        AppRunner.run(1000);
        assertNotNull("conversation created", conversation.get());
        return conversation.get();
    }

    /** Home -> all conversations: returns the conversation list screen. */
    public static Activity openList(AppRunner app, Activity home) {
        AppRunner.run(2000);
        View viewAll = home.findViewById(R.id.btn_all_conversations);
        assertTrue("View All on screen", viewAll.isShown() && viewAll.isEnabled());
        viewAll.performClick();
        Activity timeline = app.follow(1, 5000);
        AppRunner.run(2000);
        return timeline;
    }

    /** Taps the named conversation on the list screen: returns its chat screen. */
    public static Activity openChat(AppRunner app, Activity timeline, String name) {
        View row = Views.row(timeline.findViewById(R.id.timeline_binder_list), name);
        assertNotNull(name + " listed", row);
        assertTrue(name + " on screen", row.isShown() && row.isEnabled());
        row.performClick();
        Activity chat = app.follow(1, 5000);
        AppRunner.run(2000);
        return chat;
    }

    /** Taps a control as a user can: it must be on screen and enabled (performClick ignores both). */
    public static void tap(View v) {
        assertNotNull("control on screen", v);
        assertTrue("shown: " + v, v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }

    /** Taps the chat screen's tab of this label (Chat, Files, Actions, Flow). */
    public static void openTab(Activity chat, String label) {
        com.google.android.material.tabs.TabLayout tabs = chat.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (label.contentEquals(tabs.getTabAt(i).getText())) {
                tap(tabs.getTabAt(i).view);
                AppRunner.run(1500);
                return;
            }
        }
        throw new AssertionError("no tab " + label + ": " + texts(tabs));
    }

    /** The chat screen's Actions tab -> "+ Add" -> the add page's entry with this label, tapped. */
    public static void addAction(Activity chat, String label) {
        openTab(chat, "Actions");
        View add = chat.findViewById(R.id.btn_add_actions), page = add;
        tap(add);
        AppRunner.run(500);
        // the files tab holds an add page too: take the actions tab's own
        while (page.findViewById(R.id.add_page_container) == null) page = (View) page.getParent();
        RecyclerView entries = null;
        for (int t = 0; entries == null && t < 50; t++, AppRunner.run(100)) {
            entries = page.findViewById(R.id.add_page_container).findViewById(R.id.add_file_recyclerView);
        }
        View entry = Views.row(entries, label);
        assertNotNull(label + " entry in the add page", entry);
        tap(entry);
        AppRunner.run(500);
    }

    /** Taps the screen's menu item (toolbar or action bar) with this id, which must be shown and enabled. */
    /** On an action form: the assignee slot {@code slot} opens the member picker; taps {@code name} there. */
    public static void pickAssignee(AppRunner app, Activity form, int slot, String name) {
        RecyclerView slots = form.findViewById(R.id.action_assignees_role_list);
        tap(slots.getChildAt(slot).findViewById(R.id.layout_select));
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = app.launch(MXStackActivity.class, pick.intent);
        RecyclerView members = picker.findViewById(R.id.recyclerView);
        View row = null;
        for (int t = 0; row == null && t < 40; t++) {
            AppRunner.run(250);
            layOut(members);
            row = withText(members, name);
        }
        assertNotNull(name + " is offered: " + text(members), row);
        while (row.getParent() != members) row = (View) row.getParent();
        tap(row);
        AppRunner.run(500);
        assertTrue("picker closed", picker.isFinishing());
        shadowOf(form).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.run(500);
    }

    public static void menu(Activity a, int id) {
        android.view.MenuItem item = null;
        for (View bar : Views.all(a.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class)) {
            if (item == null) item = ((androidx.appcompat.widget.Toolbar) bar).getMenu().findItem(id);
        }
        assertNotNull("menu item offered", item);
        assertTrue("menu item shown and enabled: " + item.getTitle(), item.isVisible() && item.isEnabled());
        shadowOf(a).clickMenuItem(id);
    }

    /** Sends a message from the chat screen and taps it: returns the message's detail screen. */
    public static Activity sendAndOpen(AppRunner app, Activity chat, String text) {
        ListView list = chat.findViewById(R.id.chat_list);
        EditText input = chat.findViewById(R.id.et_input);
        assertTrue("message field on screen", input.isShown() && input.isEnabled());
        input.setText(text);
        View send = chat.findViewById(R.id.btn_send);
        assertTrue("send on screen", send.isShown() && send.isEnabled());
        send.performClick();
        AppRunner.run(3000);
        int last = list.getAdapter().getCount() - 1;
        assertTrue("message on screen", list.getChildAt(last - list.getFirstVisiblePosition()).isShown());
        list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, list.getAdapter().getItemId(last));
        Activity detail = app.follow(1, 5000);
        AppRunner.run(2000);
        return detail;
    }

    /** Adds these users to the conversation as members, as its invite screen does. */
    public static void invite(UserBinder conversation, String... userIds) {
        InviteesVO people = new InviteesVO();
        people.setUserIds(Arrays.asList(userIds));
        new UserBinderInteractorImpl().inviteUser(conversation, people, 200, null, true, true, null);
        AppRunner.run(500);
    }

    /** A small red picture, as PNG bytes. */
    public static byte[] picture() {
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Sends a file of these bytes into the conversation, as the chat's upload does. */
    public static BinderFile sendFile(Activity home, UserBinder conversation, String name, byte[] bytes) throws IOException {
        return sendFile(home, conversation, null, name, bytes);
    }

    /** Sends a file of these bytes into a folder of the conversation (null: its top). */
    public static BinderFile sendFile(Activity home, UserBinder conversation, BinderFolder folder, String name, byte[] bytes) throws IOException {
        File file = new File(home.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(new Binder2(conversation.getBinderId()));
        AtomicReference<BinderFile> sent = new AtomicReference<>();
        creator.sendTextMessage(folder, file.getPath(), name, false, null, keep(sent));
        AppRunner.run(1000);
        return sent.get();
    }

    /** Home -> all conversations -> the conversation -> its FILES tab: returns the conversation screen showing its files. */
    public static Activity openFiles(AppRunner app, Activity home, UserBinder conversation) {
        Activity chat = openChat(app, openList(app, home), conversation.getName());
        TabLayout tabs = chat.findViewById(R.id.tabs);
        TabLayout.Tab files = null;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (chat.getString(R.string.Files).contentEquals(tabs.getTabAt(i).getText())) files = tabs.getTabAt(i);
        }
        assertNotNull("FILES tab", files);
        tap(files.view);
        for (int t = 0; t < 40 && !(shown(chat, R.id.recyclerview_files) || shown(chat, R.id.files_empty)); t++) AppRunner.run(100);
        AppRunner.run(500);
        app.save(chat);
        return chat;
    }

    /** Home -> all conversations -> the conversation of this name (e.g. one of the seed) -> its FILES tab. */
    public static Activity openFiles(AppRunner app, Activity home, String name) {
        Activity chat = openChat(app, openList(app, home), name);
        openTab(chat, chat.getString(R.string.Files));
        for (int t = 0; t < 40 && !(shown(chat, R.id.recyclerview_files) || shown(chat, R.id.files_empty)); t++) AppRunner.run(100);
        app.save(chat);
        return chat;
    }

    private static boolean shown(Activity screen, int id) {
        View v = screen.findViewById(id);
        return v != null && v.isShown();
    }

    /** The first view of this type on the screen that shows on it (the page viewer holds its neighbour pages beside it). */
    public static <V extends View> V onScreen(Activity screen, Class<V> type) {
        for (View v : Views.all(screen.getWindow().getDecorView(), type)) {
            if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) return type.cast(v);
        }
        return null;
    }

    /** The names of the files and folders the files screen lists. */
    public static List<String> fileNames(Activity files) {
        FilesAdapter adapter = (FilesAdapter) ((RecyclerView) files.findViewById(R.id.recyclerview_files)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i) == null ? null : adapter.getItem(i).getName());
        }
        return names;
    }

    /** The row of the named file or folder on the files screen, scrolled into view. */
    public static View fileRow(Activity files, String name) {
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && (name.equals(adapter.getItem(i).getName()) || name.equals(adapter.getItem(i).getTitle()))) row = i;
        }
        assertTrue("file listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(200);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps the named file's (or folder's) info button and then, in its actions dialog, the item with this label. */
    public static void fileAction(Activity files, String name, String label) {
        tap(fileRow(files, name).findViewById(R.id.iv_info));
        AppRunner.run(500);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(menu.getAdapter().getItem(i)))
                    || texts(menu.getAdapter().getView(i, null, menu)).contains(label)) item = i;
        }
        assertTrue(label + " offered", item >= 0);
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));
    }

    /** The files screen: Add -> Folder, named in its dialog; the app opens the new folder. */
    public static void addFolder(Activity files, String name) {
        tap(addEntry(files, files.getString(R.string.Label_Folder)));
        AppRunner.run(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        AppRunner.run(2000);
    }

    /** Opens the files screen's add panel and returns its entry with this label. */
    public static View addEntry(Activity files, String label) {
        tap(files.findViewById(R.id.btn_add_file));
        AppRunner.run(1000);
        RecyclerView entries = files.findViewById(R.id.add_file_recyclerView);
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            AppRunner.run(100);
            RecyclerView.ViewHolder entry = entries.findViewHolderForAdapterPosition(i);
            if (entry != null && texts(entry.itemView).contains(label)) return entry.itemView;
        }
        throw new AssertionError(label + " entry in the add panel");
    }

    /** The files screen's Add -> Files (reading the device's files allowed): the picker intent the app starts. */
    public static Intent openDocumentPicker(Activity files) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(addEntry(files, files.getString(R.string.Files)));
        AppRunner.run(1000);
        ShadowActivity.IntentForResult pick = shadowOf(files).getNextStartedActivityForResult();
        assertNotNull("document picker started", pick);
        return pick.intent;
    }

    /** The files screen's selection mode with these files' rows tapped. */
    public static void select(Activity files, String... names) {
        tap(files.findViewById(R.id.btn_select));
        AppRunner.run(300);
        for (String name : names) tap(fileRow(files, name));
        AppRunner.run(300);
    }
}
