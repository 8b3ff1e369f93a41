package app.rearrange;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.callback.BinderFileManager;
import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static com.belrazo.mepwl.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A file of three pictures is rearranged from its action sheet (one page deleted, the last dragged to the
 *  front) and saved as a new file (the name it offers is taken, so it asks again), which the engine holds with its
 *  pages in the new order and the page view shows. */
@RunWith(RobolectricTestRunner.class)
public class RearrangePagesTest {
    @Test
    public void pagesRearrangedIntoANewFile() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // a conversation with one file of three pictures, made through the app's own requests
        UserBinder conversation = Conversations.create("Plans");
        List<PageEntity> pictures = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            pictures.add(Conversations.sendFile(home, conversation, name, Conversations.picture()).getFirstPage());
        }
        BinderFileManager files0 = new BinderFileManager();
        files0.signDocument(new Binder2(conversation.getBinderId()), null, null);
        files0.saveFilesTo(pictures, "Floors", null, null);
        AppRunner.run(1000);

        Activity files = Conversations.openFiles(app, home, conversation);
        Conversations.fileAction(files, "Floors.png", files.getString(R.string.Rearrange_Pages));
        Activity screen = app.follow(1, 3000);
        RecyclerView grid = screen.findViewById(R.id.rv_pages);
        for (int i = 0; i < 20 && (grid.getAdapter() == null || grid.getChildCount() < 3); i++) AppRunner.run(250);
        assertEquals("three pages shown", 3, grid.getAdapter().getItemCount());
        AppRunner.run(500);
        for (int i = 0; i < 3; i++) {
            android.graphics.drawable.Drawable thumb = ((android.widget.ImageView) grid.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.iv_thumbnail)).getDrawable();
            if (thumb instanceof android.graphics.drawable.TransitionDrawable) {
                thumb = ((android.graphics.drawable.TransitionDrawable) thumb).getDrawable(((android.graphics.drawable.TransitionDrawable) thumb).getNumberOfLayers() - 1);
            }
            assertTrue("page " + i + " shows its picture, got " + thumb, thumb instanceof BitmapDrawable);
        }

        // select b and delete it; drag c before a
        Conversations.tap(grid.findViewHolderForAdapterPosition(1).itemView);
        AppRunner.run(300);
        Conversations.tap(screen.findViewById(R.id.btn_file_delete));
        AppRunner.run(500);
        assertEquals("two pages left", 2, grid.getAdapter().getItemCount());
        drag(grid, grid.findViewHolderForAdapterPosition(1).itemView, grid.findViewHolderForAdapterPosition(0).itemView);
        app.save(screen);

        // Finish -> Save under the offered name, which the file itself has: the app asks for another one
        Toolbar bar = screen.findViewById(R.id.toolbar_rearrange_file);
        android.view.MenuItem finish = bar.getMenu().findItem(R.id.menu_item_text);
        assertTrue("Finish shown and enabled", bar.isShown() && finish.isVisible() && finish.isEnabled());
        bar.getMenu().performIdentifierAction(R.id.menu_item_text, 0);
        AppRunner.run(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Floors", ((EditText) dialog.findViewById(R.id.editText)).getText().toString());
        Conversations.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        AppRunner.run(1000);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("asked again", dialog.isShowing() && !screen.isFinishing());
        assertEquals(screen.getString(R.string.file_name_conflict, "Floors"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText)).setText("Floors new");
        Conversations.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        AppRunner.run(2000);
        assertTrue("screen closed", screen.isFinishing());

        // the engine holds the new file with the pages c, a
        Store store = new BinderSdkImpl().store();
        String board = conversation.getBinderId();
        String made = null;
        for (String id : Lists.ids(store, board, "files")) {
            if ("Floors new.png".equals(store.getString(board, id, "name"))) made = id;
        }
        assertNotNull("new file held", made);
        List<String> shown = new ArrayList<>();
        for (String page : Lists.ids(store, board, "pages")) {
            if (made.equals(store.get(board, page, "file"))) shown.add(store.getString(board, page, "background_path"));
        }
        assertEquals(2, shown.size());
        assertTrue("c first, got " + shown, shown.get(0).endsWith("c.png") && shown.get(1).endsWith("a.png"));

        // the files screen lists it; opened, the page view shows c
        assertTrue(Conversations.fileNames(files).contains("Floors new.png"));
        Conversations.tap(Conversations.fileRow(files, "Floors new.png"));
        AppRunner.run(1000);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertNotNull("page view opened", open);
        Activity pager = app.launch(PagerActivity.class, open);
        AppRunner.run(3000);
        app.save(pager);
        BackgroundLayer page = find(pager.getWindow().getDecorView(), BackgroundLayer.class);
        assertNotNull("page on screen", page);
        String image = shadowOf(((BitmapDrawable) page.getDrawable()).getBitmap()).getCreatedFromPath();
        assertTrue("shows c, got " + image, image != null && image.endsWith("c.png"));
    }

    /** Long press on a page, then move it past the other page's left edge and lift. */
    private static void drag(RecyclerView grid, View from, View to) {
        long down = SystemClock.uptimeMillis();
        float x0 = from.getX() + from.getWidth() / 2f, y0 = from.getY() + from.getHeight() / 2f;
        float x1 = to.getX() + to.getWidth() * 0.2f, y1 = to.getY() + to.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        AppRunner.run(1000);
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            AppRunner.run(100);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        AppRunner.run(500);
    }
}
