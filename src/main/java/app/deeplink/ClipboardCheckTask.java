/*
 * Holds the arguments of one clipboard check. When its delayed message runs, it posts a
 * ClipboardUriTask to the owner's handler, which reads the clipboard and processes the link.
 */
package app.deeplink;

import android.content.Context;

class ClipboardCheckTask implements Runnable {
	final MeetLinkHandler owner;
	final Context context;
	final boolean showDialog;
	final MeetLinkHandler.OnLinkListener listener;

	ClipboardCheckTask(MeetLinkHandler owner, Context context, boolean showDialog, MeetLinkHandler.OnLinkListener listener) {
		this.owner = owner;
		this.context = context;
		this.showDialog = showDialog;
		this.listener = listener;
	}

	@Override
	public void run() {
		owner.handler.post(new ClipboardUriTask(this));
	}
}
