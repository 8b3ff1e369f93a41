package sharing;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.find;

/** A file shared from another app goes into the conversation the user picks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFileIntoChatTest {
    @Test
    public void sharedFileIsUploadedToThePickedConversation() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        // another app shares a file but sends none: nothing to pick a conversation for, the share screen closes
        Intent none = new Intent(Intent.ACTION_SEND);
        none.setType("text/markdown");
        ResolveInfo noneTarget = home.getPackageManager().resolveActivity(none, 0);
        Activity blank = app.launch(Class.forName(noneTarget.activityInfo.name).asSubclass(Activity.class), none);
        for (int t = 0; t < 20 && !blank.isFinishing(); t++) AppRunner.run(100);
        assertTrue("the share screen of a share without a file closes", blank.isFinishing());

        // another app shares a file it holds, through its own content provider
        File file = new File(home.getExternalFilesDir(null), "minutes.txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Budget review moved to Friday\n".getBytes("UTF-8"));
        }
        Robolectric.setupContentProvider(SenderFiles.class, "sender.files");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/markdown");
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://sender.files/minutes.txt"));
        ResolveInfo target = home.getPackageManager().resolveActivity(send, 0);
        Activity scheme = app.launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), send);
        Activity picker = app.follow(1, 5000);
        AppRunner.run(1000);

        // pick "Project Kickoff"
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof UserBinder && "board-project".equals(((UserBinder) item).getBinderId())) row = i;
        }
        assertTrue("Project Kickoff listed among " + adapter.getCount(), row >= 0);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, adapter.getItemId(row));
        AppRunner.run(500);
        ShadowActivity picked = shadowOf(picker);
        shadowOf(scheme).receiveResult(picker.getIntent(), picked.getResultCode(), picked.getResultIntent());
        Activity chat = app.follow(1, 5000);
        assertTrue("conversation screen, got " + chat, chat instanceof OpenChat.ChatActivity);
        AppRunner.run(4000);
        app.save(chat);

        Store store = new BinderSdkImpl().store();
        List<String> files = new ArrayList<>();
        for (String id : Lists.ids(store, "board-project", "files")) {
            files.add(store.getString("board-project", id, "name"));
        }
        assertTrue("engine holds " + files, files.contains("minutes.txt"));
    }

    /** The sending app's provider: names and opens the files it shares. */
    public static class SenderFiles extends ContentProvider {
        private File file(Uri uri) {
            return new File(getContext().getExternalFilesDir(null), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "text/markdown";
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
