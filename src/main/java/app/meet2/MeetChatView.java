/*
 * Extends the SDK's DocumentViewer with the chat and file operations used during a meeting, such
 * as sending files and messages, loading and renaming documents, saving and sharing pages, and
 * leaving or closing. Page and annotation events go to the PageListener given through
 * setSharingCallback. Chat events go to FileShareFragment instances registered with
 * addChatListener and taken off with removeChatListener.
 */
package app.meet2;

import android.graphics.RectF;
import android.net.Uri;

import app.editor.ElementType2;
import app.binder.model.BotVariant;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import androidx.fragment.app.Fragment;

import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.DocumentViewer;
import com.belrazo.meetsdk.ResultCallback;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import fileshare.FileShareFragment;

import java.util.List;
import java.util.Map;

/**
 * Chat and document operations on top of DocumentViewer. Asynchronous operations report through
 * com.belrazo.meetsdk.ResultCallback.
 */
public interface MeetChatView extends DocumentViewer {

    /**
     * Receives page lifecycle, viewport, selection, annotation and presenting events; every
     * callback except onCanvasCleared names the DocumentViewer it came from.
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

        void onPresentingExited(DocumentViewer view);
    }

    /**
     * Told once when the sharing ends (or a whiteboard could not be created).
     */
    interface QuitCallback {
        void onComplete();
    }

    /**
     * Registers the PageListener that receives the page and annotation events declared above.
     */
    void setSharingCallback(PageListener listener);

    Annotator getAnnotator();

    Fragment getFragment();

    /**
     * Registration is paired with removeChatListener, which takes the same FileShareFragment.
     */
    void addChatListener(FileShareFragment listener);

    void removeChatListener(FileShareFragment listener);

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);

    void openUri(Uri uri, ResultCallback<Void> callback);

    void sendFile(Uri fileUri, String fileType, ResultCallback<Void> callback);

    void editMessage(long width, long height, String fileName, ResultCallback<Void> callback);

    /**
     * Besides the content and file name, carries a location as locx and locy, a preview URL and a
     * map of position details.
     */
    void sendMessage(String messageContent, String fileName, long locx, long locy, String previewURL,
                     Map<String, String> positionInfoMap, ResultCallback<Void> callback);

    void loadDocument(String filePath, ResultCallback<Void> callback);

    void renameBinder(String url, String filename, ResultCallback<Void> callback);

    void renameItem(String filePath, String fileType, ResultCallback<Void> callback);

    void shareWebNote(String filePath, String fileName, ResultCallback<Void> callback);

    /**
     * Attaches the listed binder files under the given session id.
     */
    void attachFiles(String sessionId, List<BinderFile> files, ResultCallback<Void> callback);

    void savePage(PageEntity page, ResultCallback<Void> callback);

    void deleteConversation(ResultCallback<Void> callback);

    void sharePage(BotVariant format, NestedEntity entity, ResultCallback<Void> callback);

    void leaveChat(ResultCallback<Void> callback);

    void close(ResultCallback<Void> callback);

    /**
     * Deletes the shared page's file and shows a neighbouring page (or stops sharing when none is left).
     */
    void delete(com.belrazo.meetsdk.Callback<Boolean> callback);
}
