/*
 * Contract for listing binders shared with a user; setup supplies the SDK client and the current
 * user before any fetch.
 */
package app.callback;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBase;

import java.util.List;

import meeting.sdk.BinderSdk;

public interface SharedBinderInteractor {
    void fetchSharedBinders2(Callback<List<UserBinder>> callback);

    void setup(BinderSdk binderSdk, UserBase currentUser);

    void cleanup();
}
