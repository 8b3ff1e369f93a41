/*
 * Presenter that saves a user's edited first and last name through TeamManager and reports the
 * outcome to the attached EditNameView. setData must run first, because it stores the user and
 * creates the TeamManager that saveName and cleanup use.
 */
package app.core;

import app.callback.Callback;
import app.callback.TeamManager;

import com.belrazo.binder.model.entity.UserBase;

public class EditNamePresenterImpl implements EditNamePresenter {
    private EditNameView view;
    private TeamManager nameService;
    private UserBase user;

    @Override
    public void cleanup() {
        this.view = null;
        if (this.nameService != null) {
            this.nameService.cleanup();
        }
    }

    @Override
    public void setData(UserBase userBase) {
        this.user = userBase;
        this.nameService = new TeamManager();
    }

    @Override
    public void attachView(EditNameView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
    }

    @Override
    public void saveName(String fn, String ln) {
        // The callback checks view because cleanup sets it to null; detachView leaves it set.
        this.nameService.updateGroupMember2(this.user.getUserId(), fn, ln, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.onSaveResult(true);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.onSaveResult(false);
                }
            }
        });
    }

}
