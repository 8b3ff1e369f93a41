package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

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
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 22: annotate a page: annotation tools -> pen -> a drag on the page draws a stroke the engine keeps and the page shows. */
@RunWith(RobolectricTestRunner.class)
public class DrawAnnotationTest {
    @Test
    public void penStrokeBecomesPageElement() throws Exception {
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

        // annotate -> pen -> drag across the page
        pager.findViewById(R.id.page_annotation).performClick();
        AppRunner.run(500);
        View pen = pager.findViewById(R.id.annotation_draw);
        assertTrue("pen tool offered", pen.getVisibility() == View.VISIBLE);
        pen.performClick();
        AppRunner.run(500);
        ImagePageContainer page = find(pager.getWindow().getDecorView(), ImagePageContainer.class);
        assertNotNull("page on screen", page);
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y - 20, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + 40, y + 20, 0));
        AppRunner.run(2000);
        app.save(pager);

        // the engine holds the stroke as an element of the page, and the page shows it under the engine's id
        Store store = new BinderSdkImpl().store();
        String boardId = conversation.get().getBinderId();
        String element = null;
        for (String id : Lists.ids(store, boardId, "elements")) element = id;
        assertNotNull("element made", element);
        String svg = store.getString(boardId, element, "svg_tag");
        assertTrue("a path, got " + svg, svg != null && svg.startsWith("<path d=\"M"));
        AnnotationView annotations = find(pager.getWindow().getDecorView(), AnnotationView.class);
        annotations.selectElement(element);
        assertTrue("page shows the element", annotations.hasSelection());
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
