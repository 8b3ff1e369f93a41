/*
 * Whichever button fires it, calls removeMember again with the member whose removal failed.
 */
package conversation;

import android.content.DialogInterface;

class RetryRemoveListener implements android.content.DialogInterface.OnClickListener {
  final RemoveMemberCallback parent;

  RetryRemoveListener(RemoveMemberCallback callback) {
    parent = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    parent.presenter.removeMember(parent.member);
  }
}
