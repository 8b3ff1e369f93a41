package app.callback;

import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.UserBase;
import app.binder.model.BotVariant;

public interface EntryImporter {
    /**
     * Declares no methods; it is only passed through bind.
     */
    interface ImportListener {

    }

    /**
     * agent, entry and a non-empty boardId are all required.
     */
    void importEntry(final BotVariant agent, final NestedEntity entry, final String boardId, final Callback<Void> callback);

    /**
     * Define a listener to receive some events' callback
     */
    void bind(final UserBase binder, final ImportListener listener);

    /**
     * Call this to interupt the request
     */
    void cleanup();
}
