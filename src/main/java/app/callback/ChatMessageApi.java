/*
 * Declares chat messaging operations on a BinderFolder: fetching and deleting messages, posting,
 * updating and sending text, file or metadata-bearing messages, marking a binder read, and setting
 * a pending attachment and a content-filter listener. Fetch and send results arrive through a
 * Callback of BinderFile, and several send methods also return an ApiResponse directly.
 */
package app.callback;

import android.net.Uri;

import androidx.annotation.NonNull;

import api.ApiResponse;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Map;

public interface ChatMessageApi {

    /**
     * Mutable pair of public strings with no logic of its own, used as the argument to
     * setPendingAttachment.
     */
    class StringPair {
        public String first;
        public String second;
    }

    void cleanup();

    /**
     * Returns nothing, so the loaded BinderFile can only be delivered through the callback.
     */
    void fetchMessages(BinderFolder binderFolder,
                   int desiredRead,
                   int conversation_order_acks_mode,
                   String comparator,
            boolean load_more_pending_messages,
            Callback<BinderFile> callback);

    void deleteChatBinder(@NonNull BinderFile binderFile, Callback<Void> callback);

    /**
     * Returns an ApiResponse and also takes a callback, so a caller can read the returned response
     * and also receive a BinderFile through the callback.
     */
    ApiResponse fetchMessageRange(BinderFolder binderFolder,
                       @NonNull String content,
                       String metadata,
            boolean posted,
            Callback<BinderFile> callback);

    /**
     * The positional bounds here are int, whereas updateMessage and createMessageRequest take long
     * for the same-named parameters; only this method takes a chat_visible_binder_type.
     */
    void postMessage(BinderFolder binderFolder,
                   @NonNull String binserTextEntry,
                   String source_channel,
                   int first_start,
                   int first_count,
                   String extra_data,
            boolean write_chat_messages,
                                ChatContent chatContent, int chat_visible_binder_type, Callback<BinderFile> callback);

    /**
     * Same parameters as createMessageRequest plus llru_seen, but returns nothing.
     */
    void updateMessage(BinderFolder binderFolder,
                   @NonNull String binserTextEntry,
                   String source_channel,
                   long first_start,
                   long first_count,
                   String extra_data,
                   String allowReadAck,
            long llru_seen,
            boolean write_chat_messages,
                       ChatContent chatContent, Callback<BinderFile> callback);

    void markMessageRead(Binder2 binder);

    void setPendingAttachment(StringPair pendingAttachment);

    ApiResponse createMessageRequest(BinderFolder binderFolder,
                           @NonNull String binserTextEntry,
                           String source_channel,
                           long first_start,
                           long first_count,
                           String extra_data,
            String allowReadAck,
            boolean write_chat_messages,
                                     ChatContent chatContent, Callback<BinderFile> callback);

    ApiResponse sendTextMessage(BinderFolder binderFolder,
                        String binserTextEntry,
                        String source_channel,
            boolean write_chat_messages,
                                ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Same shape as sendTextMessage, except the content is a Uri instead of a text entry.
     */
    ApiResponse uploadFileMessage(BinderFolder binderFolder,
                             Uri uri,
                       String source_channel,
            boolean write_chat_messages,
                                  ChatContent chatContent, Callback<BinderFile> callback);

    /**
     * Carries string key/value metadata alongside llru_seen and a message id.
     */
    ApiResponse sendMessageWithMetadata(BinderFolder binderFolder,
                                      String binserTextEntry,
                                      String source_channel,
                                      long llru_seen,
                                      long msgid,
                                      String extra_data,
                                      Map<String, String> metadata,
            boolean write_chat_messages,
                                        ChatContent chatContent, Callback<BinderFile> callback);

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);
}
