package app.youtube;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.YoutubePlayActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.belrazo.mepwl.Views.find;
import static com.belrazo.mepwl.Views.row;
import static com.belrazo.mepwl.Views.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Ann's message in "General" (seed.json) links a YouTube video; the message shows it as a video whose
 *  play button opens the player on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YoutubeLinkTest {
    @Test
    public void linkedVideoPlays() {
        AppRunner app = new AppRunner();
        Activity home = app.signInAsDemo();
        AppRunner.run(2000);
        tap(row(home.findViewById(R.id.recyclerView_conversations), "General"));
        Activity chat = app.follow(1, 5000);
        ListView list = chat.findViewById(R.id.chat_list);
        int at = -1;
        for (int t = 0; t < 40 && at < 0; t++) {
            AppRunner.run(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).toString().contains("youtube.com/watch")) at = i;
            }
        }
        assertTrue("the message is listed: " + texts(list), at >= 0);
        assertTrue(list.getChildAt(at).isShown());
        int position = list.getFirstVisiblePosition() + at;
        list.performItemClick(list.getChildAt(at), position, list.getAdapter().getItemId(position));
        Activity detail = app.follow(1, 5000);
        AppRunner.run(1000);
        app.save(detail);

        YoutubeVideoView video = find(detail.getWindow().getDecorView(), YoutubeVideoView.class);
        assertNotNull("the message shows the video", video);
        TextView text = find((View) video.getParent(), TextView.class);
        assertTrue("the link can be tapped", text.getUrls().length > 0);
        tap(video.findViewById(R.id.iv_video_play_btn));
        Activity player = app.follow(1, 3000);
        assertTrue("the player opens, got " + player, player instanceof YoutubePlayActivity);
        assertEquals("aqz-KE-bpKQ", player.getIntent().getStringExtra("extra_id"));
    }

    static void tap(View v) {
        assertNotNull(v);
        assertTrue("on screen: " + v, v.isShown());
        assertTrue("enabled: " + v, v.isEnabled());
        v.performClick();
    }
}
