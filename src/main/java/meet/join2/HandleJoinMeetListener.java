/*
 * When the event fires with a Context, asks MeetLinkHandler to check the clipboard right away, and
 * each time it reports a meet link, opens HandleJoinMeetActivity with that link's Uri.
 */
package meet.join2;

import android.content.Context;
import android.net.Uri;

import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.sdk.common.EventListener;

import app.deeplink.MeetLinkHandler;

public class HandleJoinMeetListener implements EventListener<Context> {
    @Override
    public void onEvent(Context context) {
        MeetLinkHandler.getInstance().checkClipboardNow(context, new MeetLinkHandler.OnLinkListener() {
            @Override
            public void onLink(Context context, Uri uri, String domain, String meetId) {
                // Only the Uri is forwarded; the domain and meetId the handler extracted are not
                // passed on.
                HandleJoinMeetActivity.start(context, uri);
            }
        });
    }
}
