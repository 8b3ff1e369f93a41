package app.meet2;

import android.graphics.RectF;
import android.net.Uri;

import app.annotation.ElementType2;
import app.binder.model.BotVariant;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.meetsdk.DocumentViewer;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import fileshare.FileShareFragment;

import java.util.List;
import java.util.Map;

/**
 * Chat and document operations on top of DocumentViewer. Asynchronous operations report through
 * com.belrazo.meetsdk.Callback.
 */
public interface MeetChatView extends DocumentViewer {

    /**
     * Page, viewport and annotation events raised for a DocumentViewer; each callback receives the
     * viewer it concerns.
     */
    interface PageListener {
        void onPageOpened(DocumentViewer view);

        void onPageClosed(DocumentViewer view);

        void onViewportChanged(DocumentViewer view, boolean fromUI, RectF rect);

        void onItemSelected(DocumentViewer view);

        void onAnnotationDrawn(DocumentViewer view, RectF bounds, ElementType2 type, boolean ended);

        void onAnnotationUpdated(DocumentViewer view, Object annotation);

        void onAnnotationRemoved(DocumentViewer view, Object annotations);

        void onCanvasCleared();
    }

    /**
     * Separate from com.belrazo.meetsdk.Callback, which the operations below use. Those are written
     * fully qualified so the two do not clash.
     */
    interface Callback {
        void onComplete();
    }

    void attachFiles(String requestId, List<BinderFile> files, com.belrazo.meetsdk.Callback<Void> cb);

    void sendFile(Uri fileUri, String requestId, com.belrazo.meetsdk.Callback<Void> cb);

    void renameBinder(String boardId, String name, com.belrazo.meetsdk.Callback<Void> cb);

    void leaveChat(com.belrazo.meetsdk.Callback<Void> cb);

    void deleteConversation(com.belrazo.meetsdk.Callback<Void> cb);

    void setChatListener(PageListener listener);

    /**
     * Register and unregister FileShareFragment instances in pairs; removeChatListener takes the
     * same instance that was added.
     */
    void addChatListener(FileShareFragment listener);

    void removeChatListener(FileShareFragment listener);

    void sendMessage(String boardId, String message, long timestamp, long sequence,
                     String requestId, Map<String, String> extraData, com.belrazo.meetsdk.Callback<Void> cb);

    void removeMessage(String boardId, String requestId, com.belrazo.meetsdk.Callback<Void> cb);

    void editMessage(long messageId, long modifyTime, String newText,
                     com.belrazo.meetsdk.Callback<Void> cb);

    void renameItem(String requestId, String name, com.belrazo.meetsdk.Callback<Void> cb);

    void savePage(PageEntity page, com.belrazo.meetsdk.Callback<Void> cb);

    void checkPermission(com.belrazo.meetsdk.Callback<Boolean> cb);

    void sharePage(BotVariant format, NestedEntity entity, com.belrazo.meetsdk.Callback<Void> cb);

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);
}
