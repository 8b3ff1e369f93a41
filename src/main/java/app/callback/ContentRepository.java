/*
 * Declares create, list, share, rename and remove operations on CallCategory items, each reporting
 * through a Callback, plus a ChangeListener for pushed changes and a cleanup call.
 */
package app.callback;

import androidx.annotation.NonNull;

import app.binder.model.CallCategory;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface ContentRepository {
    void createCategory(@NonNull String name, Callback<CallCategory> callback);

    void fetchAll(Callback<List<CallCategory>> callback);

    void shareWith(@NonNull UserBinder binder, @NonNull CallCategory callCategory, Callback<Void> callback);

    void rename(@NonNull CallCategory callCategory, @NonNull String newName, Callback<Void> callback);

    void remove(@NonNull CallCategory callCategory, Callback<Void> callback);

    void addListener(ChangeListener listener);

    void cleanup();

    /**
     * Each callback receives a whole batch of changed CallCategory items rather than one item at a
     * time.
     */
    interface ChangeListener {
        void onAdded(List<CallCategory> items);
        void onUpdated(List<CallCategory> items);
        void onRemoved(List<CallCategory> items);
    }
}
