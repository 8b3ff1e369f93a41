/*
 * Handles the settings fetched after a member removal: when the map holds the owner-delegate key
 * set to true and a view is attached, it shows loading on the presenter's view. Errors are
 * ignored.
 */
package conversation;

import app.callback.Callback;

import com.belrazo.util.Log;

import java.util.Map;

class OwnerCapabilityCallback implements Callback<Map<String, Object>> {
    final RemoveMemberCallback parent;

    OwnerCapabilityCallback(RemoveMemberCallback callback) {
        parent = callback;
    }

    @Override
    public void onCompleted(Map<String, Object> value) {
        if (value.containsKey("has_board_owner_delegate")) {
            boolean hasOwner = (Boolean) value.get("has_board_owner_delegate");
            Log.i(DefaultMemberListPresenter.TAG, "fetchOwnerCap: value={}", hasOwner);
            if (parent.presenter.view != null && hasOwner) {
                parent.presenter.view.showLoading();
            }
        }
    }

    @Override
    public void onError(int errorCode, String msg) {

    }
}
