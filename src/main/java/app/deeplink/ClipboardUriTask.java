/*
 * Reads the clipboard text as a Uri and passes it to MeetLinkHandler.processUri. The clipboard is
 * cleared only when processUri accepts the link, so unrelated copied text is kept.
 */
package app.deeplink;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

class ClipboardUriTask implements Runnable {
	final ClipboardCheckTask task;

	ClipboardUriTask(ClipboardCheckTask myRunnable) {
		this.task = myRunnable;
	}

	@Override
	public void run() {
		String content = ClipboardUtils.getClipboardText(task.context);
		Log.v(MeetLinkHandler.TAG, "clipboard text={}", content);
		if (TextUtils.isEmpty(content)) {
			return;
		}
		Uri uri = Uri.parse(content);
		// Decoding and then reparsing lets a percent-encoded link, such as one with
		// %3Faction%3Djoin, expose its query parameters to processUri.
		String decodedContent = Uri.decode(uri.toString());
		uri = Uri.parse(decodedContent);
		Log.d(MeetLinkHandler.TAG, "Uri from clipboard: {}", uri);
		if (task.owner.processUri(task.context, uri, task.showDialog, task.listener)) {
			ClipboardUtils.clearClipboard(task.context);
		}
	}
}
