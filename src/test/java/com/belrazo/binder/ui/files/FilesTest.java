package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The files of a conversation (home -> the conversation -> FILES) list what the engine holds, a picture
 *  with its picture; Add -> Folder creates a folder and opens it; back in the grid the folder shows its name. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FilesTest {
    @Test
    public void conversationFilesListTheUploadedFile() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation holding files
        Activity screen = Conversations.openFiles(app, home, "Site Survey");
        AppRunner.run(1500);
        app.save(screen);
        assertTrue("files listed: " + Conversations.fileNames(screen), Conversations.fileNames(screen).contains("survey.txt"));
        // the grid shows the picture itself, not a blank placeholder
        ImageView thumb = Conversations.fileRow(screen, "floor.png").findViewById(R.id.iv_thumbnail);
        Drawable picture = thumb.getDrawable();
        if (picture instanceof android.graphics.drawable.TransitionDrawable) {
            android.graphics.drawable.TransitionDrawable fade = (android.graphics.drawable.TransitionDrawable) picture;
            picture = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        assertTrue("floor.png shows its picture, got " + picture, picture instanceof BitmapDrawable);

        // Add -> Folder: the name dialog
        Conversations.addFolder(screen, "Receipts");
        app.save(screen);
        // the app opens the folder it made
        TextView folderName = screen.findViewById(R.id.btn_folder_name);
        assertEquals("Receipts", folderName.getText().toString());

        // back to the conversation's files: in the grid the folder has its row, its name readable
        Conversations.tap(screen.findViewById(R.id.btn_back_to_parent));
        AppRunner.run(1500);
        app.save(screen);
        RecyclerView list = screen.findViewById(R.id.recyclerview_files);
        View folder = Conversations.fileRow(screen, "Receipts");
        TextView name = folder.findViewById(R.id.tv_name);
        assertNotNull("folder name", name);
        assertEquals("Receipts", name.getText().toString());
        assertTrue("folder name shown and readable, width " + name.getWidth(), name.isShown() && name.getWidth() > 0
                && name.getPaint().measureText("Receipts") <= name.getWidth());
        assertEquals("folder row as wide as the list", list.getWidth(), folder.getWidth());
    }
}
