/*
 * On any click, calls addMember again for the member whose transfer failed, which starts a new
 * request with a new callback.
 */
package conversation;

import android.content.DialogInterface;

class RetryTransferListener implements android.content.DialogInterface.OnClickListener {
    final TransferOwnershipCallback parent;

    RetryTransferListener(TransferOwnershipCallback callback) {
        parent = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.presenter.addMember(parent.member);
    }
}
