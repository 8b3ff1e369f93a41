/*
 * Presenter contract for the signee status screen. The fragment hands it the binder to load
 * through setBinder and reads it back through getBinder for the workflow status. It also asks the
 * presenter to move a signature request from one user id to another.
 */
package app.signature.decline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.vo.BinderFileVO;

import app.callback.Callback;

public interface SignStatusPresenter extends Presenter<SignStatusView, BinderFileVO> {
    void setBinder(Binder2 binder);
    @Nullable
    Binder2 getBinder();


    void reassignSignee(@NonNull String binderId, @NonNull String itemId, @NonNull SignatureRequest signee, @NonNull String oldUserId, @NonNull String newUserId, @Nullable Callback<Void> callback);
}
