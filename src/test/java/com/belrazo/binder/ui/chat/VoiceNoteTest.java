package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.Conversations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkImpl;
import app.sdk.Lists;
import app.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.belrazo.mepwl.Views.texts;

/** In "General", hold the voice button, speak, let go: the engine holds the voice note, the chat shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceNoteTest {
    @Test
    public void heldVoiceButtonRecordsAndSendsAVoiceNote() throws Exception {
        // The device: a microphone the user allowed, and a recording the media framework measures at 2 s.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        Activity chat = Conversations.openChat(app, Conversations.openList(app, home), "General");
        ListView list = chat.findViewById(R.id.chat_list);
        int before = list.getAdapter().getCount();

        View voice = chat.findViewById(R.id.iv_voice);
        assertTrue("voice button shown", voice.isShown());
        long down = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppRunner.run(1000);
        String path = AudioRecorder.getInstance().getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(wav()); // the shadow recorder writes nothing
        }
        voice.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        AppRunner.run(3000);
        app.save(chat);

        assertEquals(before + 1, list.getAdapter().getCount());
        assertTrue("voice note row", texts(list.getChildAt(list.getChildCount() - 1)).contains("Audio"));
        Store store = new BinderSdkImpl().store();
        List<String> held = new ArrayList<>();
        for (String board : store.objectIds("board")) {
            for (String id : Lists.ids(store, board, "comments")) {
                if (store.getBoolean(board, id, "has_media")) {
                    held.add(store.getLong(board, id, "media_duration") + " " + new File(store.getString(board, id, "media_path")).length());
                }
            }
        }
        assertEquals("[2000 " + wav().length + "]", String.valueOf(held));
    }

    /** A tenth of a second of silence as 8 kHz 16-bit mono WAV. */
    private static byte[] wav() {
        ByteBuffer b = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 1600).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(1600);
        return b.array();
    }
}
