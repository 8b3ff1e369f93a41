package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.binder.model.CommentPosition;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.PageController;
import app.callback.UserBinderInteractorImpl;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 22: a tap on a page's comment marker opens the comment's thread; a reply is kept and listed there. */
@RunWith(RobolectricTestRunner.class)
public class OpenPageCommentTest {
    @Test
    public void replyToPageComment() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // a conversation with a picture whose page has one position comment, made through the app's requests
        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, keep(conversation));
        AppRunner.run(1000);
        String boardId = conversation.get().getBinderId();
        File photo = new File(home.getCacheDir(), "floor.png");
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png.toByteArray());
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(new Binder2(boardId));
        creator.sendTextMessage(null, photo.getPath(), "floor.png", false, null, keep(new AtomicReference<BinderFile>()));
        AppRunner.run(1000);
        Store store = new BinderSdkImpl().store();
        BinderPage page = new BinderPage();
        page.setObjectId(boardId);
        page.setId(store.itemIds(boardId, "page").get(0));
        PageController pages = new PageController();
        pages.bindListener(page, null);
        pages.fetchPages(20, 15, "Move this wall", null, 0L, null, keep(new AtomicReference<CommentPosition>()));
        AppRunner.run(500);

        // files screen -> the picture -> its page shows the comment's marker
        Activity files = app.launch(WorkFlowFilesActivity.class, WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
        AppRunner.run(2000);
        RecyclerView list = files.findViewById(R.id.recyclerview_files);
        FilesAdapter adapter = (FilesAdapter) list.getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && "floor.png".equals(adapter.getItem(i).getName())) row = i;
        }
        assertTrue("file listed", row >= 0);
        list.scrollToPosition(row);
        AppRunner.run(200);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Activity pager = app.follow(1, 5000);
        assertTrue("page screen, got " + pager, pager instanceof PagerActivity);
        AppRunner.run(3000);
        PositionCommentLayer markers = find(pager.getWindow().getDecorView(), PositionCommentLayer.class);
        assertEquals("marker on the page", 1, markers.getChildCount());

        // a tap on the marker opens the comment's thread
        View marker = markers.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Activity thread = app.follow(1, 5000);
        AppRunner.run(2000);
        assertNotNull("comment shown", findText(thread.getWindow().getDecorView(), "Move this wall"));

        // reply: the engine keeps it in the comment's thread and the thread lists it
        ((EditText) thread.findViewById(R.id.et_input)).setText("Will do");
        thread.findViewById(R.id.btn_send).performClick();
        AppRunner.run(2000);
        app.save(thread);
        String reply = null;
        for (String id : Lists.ids(store, boardId, "page_comment_replies")) reply = id;
        assertNotNull("reply kept", reply);
        assertEquals("Will do", store.getString(boardId, reply, "text"));
        assertEquals("no second marker", 1, Lists.ids(store, boardId, "page_position_comments").size());
        assertNotNull("reply listed", findText(thread.getWindow().getDecorView(), "Will do"));
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T> Callback<T> keep(AtomicReference<T> into) {
        return new Callback<T>() {
            @Override
            public void onCompleted(T t) {
                into.set(t);
            }

            @Override
            public void onError(int error, String errorMsg) {
                throw new AssertionError(error + " " + errorMsg);
            }
        };
    }
}
