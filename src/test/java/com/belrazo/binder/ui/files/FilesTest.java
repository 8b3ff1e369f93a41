package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.widget.TextView;


import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 21: the files of a conversation (home -> the conversation -> FILES) list what the engine holds;
 *  Add -> Folder creates a folder and opens it. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Test
    public void conversationFilesListTheUploadedFile() throws Exception {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();

        // the seed's conversation holding files
        Activity screen = Conversations.openFiles(app, home, "Site Survey");
        app.save(screen);
        assertTrue("files listed: " + Conversations.fileNames(screen), Conversations.fileNames(screen).contains("survey.txt"));

        // Add -> Folder: the name dialog
        Conversations.addFolder(screen, "Receipts");
        app.save(screen);
        // the app opens the folder it made
        TextView folderName = screen.findViewById(R.id.btn_folder_name);
        assertEquals("Receipts", folderName.getText().toString());
    }
}
