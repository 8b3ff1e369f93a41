package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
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

import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.UserBinderInteractorImpl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: tap a file in a conversation's files screen; the page viewer opens and shows the image the engine keeps. */
@RunWith(RobolectricTestRunner.class)
public class PageViewTest {
    @Test
    public void tappedFileOpensItsPage() throws Exception {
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
        app.save(pager);

        // the page shows the image the engine keeps for the file
        BackgroundLayer page = find(pager.getWindow().getDecorView(), BackgroundLayer.class);
        assertNotNull("page on screen", page);
        assertTrue("page image shown", page.getDrawable() instanceof BitmapDrawable);
        String shown = shadowOf(((BitmapDrawable) page.getDrawable()).getBitmap()).getCreatedFromPath();
        assertTrue("shows the kept bytes, got " + shown, shown != null && shown.contains("engine-files") && shown.endsWith("floor.png"));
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
