package conversation;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * Told how copying a conversation ended.
 */
public interface DuplicateConversationResultView {

    void onDuplicated(UserBinder binder);

    void onError(int error, String errorMessage);
}
