/*
 * Presenter contract for a binder's file screen, driving a BinderFileView with a Binder2 as data
 * and also serving as an AnnotationSource. Its operations cover file passwords, page edits such as
 * rename, rotate and lock, copy, move and delete, to-dos, sharing, and signature files with their
 * elements, signers and colors. Only getAnnotations has a body here. It routes through
 * subscribeElements, so each implementation's annotations come from that one method.
 */
package app.binder.ui;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.Presenter;

import app.binder.model.BinderElement;
import app.binder.model.BoardUser;
import app.binder.model.CommentPosition;
import app.binder.model.KeyValue;
import app.binder.model.SignatureElement;
import app.callback.BinderApi2;
import app.signing.BoardPrivileges;
import app.binder.model.PageElement;
import app.callback.Callback;
import com.belrazo.binder.model.entity.Folder2;

import app.fileinfo.AnnotationSource;

import java.util.Collections;
import java.util.List;

public interface BinderFilePresenter extends Presenter<BinderFileView, Binder2>, AnnotationSource {
    /** A page's annotations are the elements of its subscription (subscribeElements). */
    @Override
    default List<BinderElement> getAnnotations(PageEntity page) {
        // Any PageEntity that is not a BinderPage yields Collections.emptyList(), which is
        // immutable, so callers must not add to the result.
        return page instanceof BinderPage ? subscribeElements((BinderPage) page) : Collections.emptyList();
    }

    boolean checkPassword(String uniqueId, String password, String companyId);

    boolean isVisible();


    void setLoading(boolean b);

    void notifyUser(String title, String text, boolean b);

    void addAnnotation(BinderPage page, int annotType, int clrVal, String path, String path1, long created, List<String> user);

    boolean handleError(int errorcode, String resid);

    void showBinderInfo(BinderFile entity);

    boolean isEmpty();

    void refreshList();


    String getCurrentBinderId();

    /**
     * The final on binderId has no effect on implementations, which may declare their own
     * parameter without it.
     */
    void addFiles(final String binderId, List<BinderPage> contents, boolean b);

    SignatureFile getSignatureFile();

    void validatePassword(BinderFile file, String password);

    String getMySignaturePath();

    void renamePage(BinderPage page, String name);

    void requestPublicView(BinderFile file);

    void reloadPages(SignatureFile signatureFile);

    boolean hasSignatureField(EntityBase entity);

    void createTodo(String title, List<String> assignees, BinderPage elem);

    void initSign(SignatureFile signatureFile, Callback<Void> callback);

    void updateWebNote(BinderPage element, String vector);

    boolean canShareBinder();

    void doneAssignField(boolean back, String tempUrl, String dwnldUrl);

    void startSignWithAnnotation(EntityBase file, boolean hint);

    boolean canSignFields();

    void setSignerColors(String[] colors, String[] textColors);


    void addTextElement(BinderPage page, CommentPosition pagePns, float posX, float posY);

    boolean canRotatePage(EntityBase element);

    void declineSign(SignatureFile file, String reason);

    void createTodoWithAttachment(String title, List<String> assigneeIds, BinderFile attachment);

    void shareFile(String entityId, ResourceEntity resource, EntityBase commentElement);

    void resetSignedElements();

    void downloadVectorPath(BinderPage page);

    void rotatePageCommand(BinderPage element);

    boolean isRotatablePageType(BinderPage page);

    void bindBinder(Binder2 binder);


    void openBinder(String binderId, BinderFolder folder, BinderFile file);

    void fetchPageDetails(BinderPage page);

    boolean allElementsSigned();

    void lockPageEditor(BinderPage page, String newName, boolean lock);

    void renameFile(BinderFile file, String newName);

    boolean canCopyMoveToOtherBinder();

    void checkBookmark(EntityBase element);

    /**
     * This is also the source for getAnnotations above, so whatever an implementation returns here
     * is what AnnotationSource callers get for a BinderPage.
     */
    List<BinderElement> subscribeElements(BinderPage page);


    int countSignedElements();

    SignatureElement findSignerElement(String preferredId);


    void showFileDetail(EntityBase file, Bundle object, boolean showComments);

    BoardPrivileges getPrivileges();

    boolean isElementSignedBy(String elementId);

    void showPageDetail(EntityBase file);



    void createSignatureFile(EntityBase request);

    void onSignConfirm(BinderFile file);

    BinderPage findPageForElement(SignatureElement element);

    void deleteFile(BinderFile file);

    void openUploadPicker();

    void rotatePage(BinderPage element);

    void applyColors(SignatureFile signatureFile, String[] colors, String[] textColors);






    boolean hasOwnerDelegate();


}
