/*
 * Contract the selection screen calls to fetch, refresh and create binders and to hand a chosen
 * binder onward with its argument bundle.
 */
package app.forward;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import app.callback.Callback;

import java.util.List;

public interface SelectBinderPresenter extends Presenter<SelectBinderView, Void> {
    void loadBinders(Callback<List<UserBinder>> callback);

    void createBinder(String title);

    void refreshBinders(int actionId);

    void openBinder(UserBinder binder, Bundle bundle);
}
