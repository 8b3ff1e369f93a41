package app.callback;

import com.belrazo.binder.model.entity.UserBase;

import app.binder.model.ItemEntity;
import meeting.sdk.BinderSdk;

import java.util.Collection;
import java.util.List;

/**
 * Board loading, with add, update and remove notifications delivered to the listener passed to
 * initialize.
 */
public interface BoardService {


    interface BoardListener {
        /**
         * Called when boards were added
         *
         * @param boards The added boards
         */
        void onBoardsAdded(List<ItemEntity> boards);

        /**
         * Called when boards attributes changed
         *
         * @param boards The changed boards
         */
        void onBoardsUpdated(List<ItemEntity> boards);

        /**
         * Called when boards were removed
         *
         * @param boards The removed boards
         */
        void onBoardsRemoved(List<ItemEntity> boards);

    }


    /**
     * Initialize the service with given client
     *
     * @param binderClient The binder client
     * @param listener     The listener
     */
    void initialize(BinderSdk binderClient, BoardListener listener);

    /**
     * Returns a board synchronously, without a callback.
     */
    UserBase getBoardById(String boardId);

    /**
     * Get board detail
     *
     * @param boardId  The ID of board
     * @param callback The callback
     */
    void loadBoard(final String boardId, Callback<ItemEntity> callback);



    /**
     * Returns a board synchronously, without a callback.
     */
    UserBase getCachedBoard(String boardId);

    /**
     * Load the list of boards
     *
     * @param callback The callback
     */
    void loadBoardList(final Callback<Collection<ItemEntity>> callback);

    /**
     * Cleanup the service
     */
    void cleanup();
}
