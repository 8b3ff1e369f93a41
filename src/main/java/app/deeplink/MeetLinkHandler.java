/*
 * Recognizes https meeting links with action=join or action=view and a sessioncode, then hands
 * them to an OnLinkListener either directly or after a confirmation dialog. checkClipboard queues
 * a delayed ClipboardCheckTask on the shared handler, and that task posts a ClipboardUriTask,
 * which reads the clipboard and calls processUri. processUri stores the last accepted link in the
 * pending fields and sets dialogShowing to true until the dialog is answered or dismissed. The
 * single instance is created on the first getInstance call through InstanceHolder, and active is
 * cleared whenever the app goes to the background.
 */
package app.deeplink;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class MeetLinkHandler {
	static final String TAG = "n";

	private static class InstanceHolder {
		public static final MeetLinkHandler INSTANCE = new MeetLinkHandler();
	}

	private String pendingHost;
	private String pendingSessionCode;
	private Uri pendingUri;
	private boolean dialogShowing = false;
	private boolean active = false;

	public static boolean handlingEnabled;

	/**
	 * Opaque URIs such as mailto:x are rejected here, because Uri.getQueryParameter throws on
	 * non-hierarchical URIs.
	 */
	public static boolean isValidUri(Uri uri) {
		return uri != null && uri.isHierarchical();
	}

	public static LinkAction parseAction(Uri uri) {
		if (!isValidUri(uri)) {
			return LinkAction.NONE;
		}

		String scheme = uri.getScheme();
		String action = uri.getQueryParameter("action");
		if (!"https".equals(scheme)) {
			return LinkAction.NONE;
		}

		if ("join".equalsIgnoreCase(action)) {
			String sessionCode = uri.getQueryParameter("sessioncode");
			if (!TextUtils.isEmpty(sessionCode)) {
				return LinkAction.JOIN_MEET;
			}
		} else if ("view".equalsIgnoreCase(action)) {
			String sessionCode = uri.getQueryParameter("sessioncode");
			if (!TextUtils.isEmpty(sessionCode)) {
				return LinkAction.VIEW_MEET;
			}
		}
		return LinkAction.NONE;
	}

	private void showJoinDialog(final Context context, final Uri uri, final String host, final String sessionCode,
			final OnLinkListener listener) {
		ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
		builder.setTitle(R.string.Meeting_Link_Detected)
				.setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
				.setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onLink(context, uri, host, sessionCode);
						}
						dialogShowing = false;
					}
				}).setNegativeButton(R.string.Dismiss, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dialogShowing = false;
					}
				});
		builder.show();
	}

	Handler handler = new Handler();

	/**
	 * Requests are coalesced: while a check is still queued, later calls return early, so their
	 * showDialog and listener are dropped. The check runs 100 ms later on the looper of the thread
	 * that created the handler.
	 */
	public void checkClipboard(final Context context, boolean showDialog, final OnLinkListener listener) {
		Log.d(TAG, "postCheckUriFromClipboard()");

		// message code 0x100 marks a pending clipboard check
		if (handler.hasMessages(0x100)) {
			Log.i(TAG, "CheckClipboard has been posted.");
			return;
		}
		Message message = Message.obtain(handler, new ClipboardCheckTask(this, context, showDialog, listener));
		message.what = 0x100;
		handler.sendMessageDelayed(message, 100);
	}

	public void checkClipboardNow(Context context, OnLinkListener listener) {
		checkClipboard(context, true, listener);
	}

	public void cancelClipboardCheck() {
		// Passing null removes every pending message and callback on the handler, including a
		// queued check and a ClipboardUriTask that a check has already posted.
		handler.removeCallbacksAndMessages(null);
	}

	public enum LinkAction {
		NONE, JOIN_MEET, VIEW_MEET
	}

	public interface OnLinkListener {
		void onLink(Context context, Uri uri, String host, String sessionCode);
	}

	public boolean processUri(final Context context, final Uri uri, boolean showDialog, final OnLinkListener listener) {
		if (uri == null) {
			Log.w(TAG, "process(), uri is empty");
			return false;
		}
		// Set for any non-null uri, even one that turns out not to be a meeting link; only the
		// background callback resets it.
		active = true;

		LinkAction action = MeetLinkHandler.parseAction(uri);
		switch (action) {
		case JOIN_MEET:
		case VIEW_MEET: {
			final String sessionCode = uri.getQueryParameter("sessioncode");
			final String host = uri.getHost();
			if (TextUtils.isEmpty(sessionCode)) {
				return false;
			}

			// These fields keep the last accepted link for getUri and are not cleared after the
			// listener runs.
			pendingUri = uri;
			pendingHost = host;
			pendingSessionCode = sessionCode;
			dialogShowing = true;

			if (showDialog) {
				// While ConnectionState is active, the dialog waits for its onDone callback, and
				// dialogShowing stays true in the meantime.
				if (ConnectionState.getInstance().isActive()) {
					ConnectionState.getInstance().setCallback(new ConnectionState.Callback() {
						@Override
						public void onDone() {
							showJoinDialog(context, uri, host, sessionCode, listener);
						}
					});
				} else {
					showJoinDialog(context, uri, host, sessionCode, listener);
				}
			} else {
				if (listener != null) {
					listener.onLink(context, uri, host, sessionCode);
				}
				dialogShowing = false;
			}
			// Returning true makes ClipboardUriTask clear the clipboard as soon as the link is
			// accepted, even if the user later dismisses the dialog.
			return true;
		}

		default:
			return false;
		}
	}

	private MeetLinkHandler() {
		Foreground.getInstance().addListener(new Foreground.ForegroundListener() {
			@Override
			public void onBecameForeground() {
				Log.d(TAG, "onBecameForeground: ");
			}

			@Override
			public void onBecameBackground() {
				Log.d(TAG, "onBecameBackground: ");
				active = false;
			}
		});
	}

	public static MeetLinkHandler getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public Uri getUri() {
		return pendingUri;
	}

	public boolean isDialogShowing() {
		return dialogShowing;
	}

	public boolean isActive() {
		return active;
	}
}
