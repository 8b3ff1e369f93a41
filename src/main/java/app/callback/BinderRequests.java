/*
 * Declares asynchronous operations that return nothing and report each outcome through a Callback
 * whose type argument is the result type, with Callback<Void> carrying no value. Results come back
 * as BinderMessage, BinderElement or CommentPosition values, singly or in lists. Changes for a
 * bound PageEntity are pushed to the RosterListener passed to bindListener rather than to a
 * callback.
 */
package app.callback;

import androidx.annotation.NonNull;

import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.binder.model.SignatureElement;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureRequest;

import java.util.List;

public interface BinderRequests {
    /**
     * The result arrives through the callback as a BinderMessage, not as a return value.
     */
    void createBinder(String orgId, List<String> groupIds, String request, long date, Callback<BinderMessage> callback);

    void createTodo(SignatureRequest request, String orgId, String request1, String request2, int date, Callback<Void> callback);

    void reset();

    void removeBinder(@NonNull String orgId, Callback<Void> callback);

    void renameBinder(@NonNull BinderMessage request, @NonNull String orgId, List<String> request1, Callback<Void> callback);

    void deleteBinder(long second, Callback<Void> callback);

    void updateBinder(@NonNull BinderMessage request, Callback<Void> callback);

    void deletePage(int request, Callback<Void> callback);

    void loadPages(Callback<List<CommentPosition>> callback);

    /**
     * The parameter named callback is a list of strings; the completion Callback is the last
     * parameter, request3.
     */
    void addMembers(@NonNull BinderMessage binder, int request, int request1, String request2, List<String> callback, Callback<Void> request3);

    /**
     * The completion Callback is the last parameter, named date.
     */
    void setTodoStatus(SignatureElement orgId, String groupIds, String request, String request1, boolean request2, Callback<Void> date);

    /**
     * The Callback is the last parameter, point, and delivers a BinderMessage; squareRectangle is
     * a BinderMessage input.
     */
    void createBinderFromTemplate(String second, List<String> seconds, String templateId, long request2, BinderMessage squareRectangle, Callback<BinderMessage> point);

    /**
     * Delivers a single CommentPosition through the last parameter, keys, whereas loadPages
     * delivers a list.
     */
    void fetchPages(int request, int start, String displayName, String request1, long limit, List<String> request2, Callback<CommentPosition> keys);

    void cleanup();

    void loadMembers(Callback<List<BinderElement>> callback);

    /**
     * Takes no callback; later changes go to the given RosterListener instead.
     */
    void bindListener(PageEntity request, RosterListener listener);

    void updateMember(@NonNull BinderElement request, Callback<Void> callback);

    void fetchMember(@NonNull String memberId, int request, Callback<BinderElement> callback);

    void removeMembers(@NonNull List<BinderElement> request, Callback<Void> callback);

    /**
     * The result Callback is the last parameter, request2, and yields a BinderElement.
     */
    void inviteMember(@NonNull BinderElement name, String request, List<String> second, List<String> type, Callback<BinderElement> request2);

    void setMuted(String second, boolean request, Callback<Void> callback);

    void loadUserInfo(Callback<Void> callback);

    void loadBinders(Callback<Void> callback);

    /**
     * The Callback, remainingNum, is not last: a boolean parameter follows it.
     */
    void fetchBinderMembers(String binderId, int orgId, List<String> ids, List<String> team, Callback<BinderElement> remainingNum, boolean optionalfield);

    /**
     * The completion Callback is the parameter named group1Hash.
     */
    void deleteTodo(SignatureRequest timeZoneId, Callback<Void> group1Hash);

    /**
     * The Callback, roleId, is followed by a boolean parameter.
     */
    void fetchBinder(String orgId, int ids, Callback<BinderElement> roleId, boolean groupHash1);

    /**
     * The completion Callback is the last parameter, named profile.
     */
    void updateTodo(@NonNull SignatureElement binderId, String orgId, String orgId2, String name, Callback<Void> profile);

    void updateMemberRoles(@NonNull BinderElement request, @NonNull String memberId, List<String> request1, List<String> request2, Callback<Void> callback);

    void removeMember(@NonNull BinderElement request, Callback<Void> callback);

    void completeTodo(@NonNull SignatureElement request, String memberId, String timeZoneId, String duedate, Callback<Void> callback);

    /**
     * The parameter named callback is a SignatureRequest; the completion Callback is the last
     * parameter, request1.
     */
    void assignMember(@NonNull BinderElement request, SignatureRequest callback, Callback<Void> request1);

    /**
     * Page and element changes arrive as lists, together with lifecycle notifications.
     */
    interface RosterListener {
        void onPagesAdded(List<CommentPosition> ids);

        void onStarted();

        void onStopped();

        void onElementsRemoved(List<BinderElement> ids);

        void onElementsAdded(List<BinderElement> ids);

        void onPagesUpdated(List<CommentPosition> ids);

        void onElementsUpdated(List<BinderElement> request2);

        void onPagesRemoved(List<CommentPosition> ids);

        void onClosed();
    }
}
