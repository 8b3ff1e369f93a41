package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.image.ImagePageContainer;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.UserBinderInteractorImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 22: a long press on a page opens the comment composer; the sent text becomes a position comment on the page. */
@RunWith(RobolectricTestRunner.class)
public class PageCommentTest {
    @Test
    public void longPressOnPageMakesComment() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // a conversation holding one picture, made through the app's own requests
        AtomicReference<UserBinder> conversation = new AtomicReference<>();
        new UserBinderInteractorImpl().createBinder2("Plans", false, false, keep(conversation));
        AppRunner.run(1000);
        assertNotNull("conversation created", conversation.get());
        Binder2 binder = new Binder2();
        binder.setObjectId(conversation.get().getBinderId());
        File photo = new File(home.getCacheDir(), "floor.png");
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png.toByteArray());
        }
        ChatFileCreator creator = new ChatFileCreator();
        creator.markMessageRead(binder);
        creator.sendTextMessage(null, photo.getPath(), "floor.png", false, null, keep(new AtomicReference<BinderFile>()));
        AppRunner.run(1000);

        Activity files = app.launch(WorkFlowFilesActivity.class,
                WorkFlowFilesActivity.newIntent(home, conversation.get(), null));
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

        // a long press on the page opens the composer of a comment at that point
        ImagePageContainer page = find(pager.getWindow().getDecorView(), ImagePageContainer.class);
        assertNotNull("page on screen", page);
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppRunner.run(1500);
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Activity composer = app.follow(1, 5000);
        AppRunner.run(1000);
        ((EditText) composer.findViewById(R.id.et_input)).setText("Move this wall");
        composer.findViewById(R.id.btn_send).performClick();
        AppRunner.run(2000);
        app.save(composer);

        // the engine holds the comment at a point of the page, and the page shows its marker
        Store store = new BinderSdkImpl().store();
        String boardId = conversation.get().getBinderId();
        String comment = null;
        for (String id : Lists.ids(store, boardId, "page_position_comments")) comment = id;
        assertNotNull("comment made", comment);
        assertEquals("Move this wall", store.getString(boardId, comment, "text"));
        PositionCommentLayer markers = find(pager.getWindow().getDecorView(), PositionCommentLayer.class);
        assertEquals("marker on the page", 1, markers.getChildCount());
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
