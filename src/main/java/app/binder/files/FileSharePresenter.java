/*
 * Drives a file-detail view that turns binder pages, files and resources into public links,
 * emailed shares and deletions. Once the binder loads, initController builds the
 * BinderFileManager, and requestPublicViewUrl, shareFile, deleteFile and the email event all call
 * it without a null check, so they must run after load and before cleanup. Public-view URLs are
 * assembled from the server URL, the binder id, a caller path and the token tail of the returned
 * download URL. shareFile remembers the shared page so a later email event can send it to chosen
 * contacts.
 */
package app.binder.files;

import android.text.TextUtils;

import app.binder.model.BinderElement;
import app.callback.BinderFileInteractor;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.EventListener2;
import app.callback.BinderFileManager;
import app.callback.PageController;
import app.fileinfo.AnnotationSource;
import app.payload.ItemPayload;
import binder.filedetail.FileDetailView;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;
import galdaza.AccessPolicy;
import galdaza.MeetStateHolder;
import core.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class FileSharePresenter<T extends EntityBase> extends BinderObjectPresenter<FileDetailView, T>
        implements BinderFileInteractor.FolderListener, AnnotationSource {
    private static final String TAG = FileSharePresenter.class.getSimpleName();
    protected BinderFileInteractor controller;
    /**
     * Written by the annotation-loading callback and read by getAnnotations. cleanup resets it to
     * null.
     */
    private AtomicReference<List<BinderElement>> elements = new AtomicReference<>();
    /**
     * Holds the page from the last successful shareFile, which the email event consumes and
     * clears. It is volatile because callbacks both set and clear it.
     */
    private volatile List<PageEntity> pendingFiles = null;

    public abstract void bindItem(T item);

    /**
     * Returns true only when a meeting access policy exists and was handed the error. A false
     * result leaves the handling to the caller.
     */
    public boolean reportError(int operation, String cause) {
        AccessPolicy policy = MeetStateHolder.getPolicy();
        if (policy != null) {
            policy.handleError(operation, cause);
            return true;
        }
        return false;
    }

    @Override
    public void cleanup() {
        // The controller is released and nulled so a later initController starts fresh, and cached
        // annotation elements are dropped too.
        super.cleanup();
        if (controller != null) {
            controller.cleanup();
            controller = null;
        }
        elements.set(null);
    }

    public void requestPublicViewUrl(String url, List<PageEntity> selectedPages, boolean isGif) {
        // Only the first selected page names the output. A null or empty selection does nothing,
        // not even show progress.
        if (selectedPages != null && !selectedPages.isEmpty()) {
            PageEntity page = selectedPages.get(0);
            BinderFile file = page.getBinderFile();
            String name = file != null ? file.getName() : null;
            if (TextUtils.isEmpty(name)) {
                // With no file name, the page sequence number is used instead, e.g. sequence 3
                // gives "3".
                name = String.valueOf(page.getSequence());
            }
            if (page.getPageType() == 70) {
                name += ".mp4";
            }
            // Non-GIF output keeps only the text before the first dot and appends .pdf, e.g.
            // "q3.report.docx" becomes "q3.pdf". A page of type 70 first gains .mp4, which this
            // step then replaces.
            if (!isGif) {
                if (name.contains(".")) {
                    name = name.substring(0, name.indexOf("."));
                }
                name += ".pdf";
            }
            if (view != null) {
                view.showProgress();
            }
            final String fileName = name;
            controller.moveFiles2(null, selectedPages, new EventListener2() {

                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG,"requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    // The link is server URL + "/board/" + binder id + url, followed by everything
                    // from the last "&t=" in the download URL. A download URL without "&t=" makes
                    // lastIndexOf return -1, and substring then throws.
                    String file_url = AppContext.getInstance().getServerUrl() + "/board/" + binder.getObjectId() + url;
                    String originUrl = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    String fileUri = file_url + originUrl;
                    if (view != null) {
                        view.hideProgress();
                        view.openFileUri(fileUri, fileName, file);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e(TAG,"requestPublicViewUrl(), code={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                        view.onShowError(errorCode, message);
                    }
                }
            });
        }
    }

    public void shareFile(final PageEntity page) {
        if (view != null) {
            view.showProgress();
        }
        List<BinderFile> files = null;
        List<PageEntity> pages = null;
        // A GIF page is shared as its whole binder file; any other page is shared as that single
        // page. The unused list stays null.
        if (page.isGif()) {
            files = Arrays.asList(page.getBinderFile());
        } else {
            pages = Arrays.asList(page);
        }
        controller.moveFiles2(files, pages, new EventListener2() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String file_url) {
                if (view != null) {
                    view.hideProgress();
                    view.showPageShare(page, viewUrl, pictureUrl, file_url);
                }
                // Kept after success so an email event of type 1 can send this same page.
                pendingFiles = Arrays.asList(page);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showPagesNotReady(errorCode, message);
                }
            }
        });
    }

    @Override
    public List<BinderElement> getAnnotations(PageEntity page) {
        // A new PageController is created on each call, bound to the page, and it reports members
        // through the callback.
        BinderRequests binderRequests = new PageController();
        binderRequests.bindListener(page, null);
        binderRequests.loadMembers(new Callback<List<BinderElement>>() {
            @Override
            public void onCompleted(List<BinderElement> binderElements) {
                elements.set(binderElements);
            }
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG,"subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        // Returns whatever list the reference holds at this moment: the new list only if the
        // callback has already run, otherwise an earlier result or null.
        return elements.get();
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        switch (payload.getType()) {
            case 112:
                // Event 112 carries the share type in its extras and the picked contacts as its
                // tag. Contacts map to their emails in order, and a null list gives no emails.
                final int type = payload.getExtras().getInt("email_public_link_type");
                List<ContactInfo> contacts = (List<ContactInfo>) payload.getTag();
                List<String> emails = new ArrayList<>();
                if (contacts != null) {
                    for (ContactInfo contactInfo : contacts) {
                        emails.add(contactInfo.getEmail());
                    }
                }
                if (type == 1) {
                    // There is nothing to send if no share has succeeded yet or the last one was
                    // already sent. Returning here also skips the superclass call below.
                    if (pendingFiles == null) {
                        return;
                    }
                    controller.shareFiles(null, null, pendingFiles, emails, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void binderFiles) {
                            Log.d(TAG,"emailPublicViewUrl onCompleted");
                            // The pending page is cleared on success and on error alike, so
                            // another shareFile is needed before the next email.
                            pendingFiles = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG,"emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            pendingFiles = null;
                        }
                    });
                }
                break;

        }
        // Events reach the superclass after the switch, except when the early return above fires.
        super.onSubscribeEvent(payload);
    }

    @Override
    public void onBinderLoadSuccess(boolean connected) {
        super.onBinderLoadSuccess(connected);
        // The base class finishes its load handling before the controller is built against the
        // loaded binder.
        initController();
    }

    /**
     * Uses the same URL assembly as requestPublicViewUrl, but goes through dataInteractor for a
     * single resource. A null resource or a missing dataInteractor does nothing.
     */
    public void fetchPublicViewUrl(String url, final ResourceEntity resource) {
        if (resource == null) {
            return;
        }
        final String fileName = resource.getDisplayName();
        if (dataInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            dataInteractor.updateRecord(resource, new EventListener2() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String file_url) {
                    Log.d(TAG,"fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, file_url);
                    String fileUrl = AppContext.getInstance().getServerUrl() + "/board/" + binder.getObjectId() + url;
                    String originUrl = file_url.substring(file_url.lastIndexOf("&t="), file_url.length());
                    String fileUri = fileUrl + originUrl;
                    if (view != null) {
                        view.openFileUri(fileUri, fileName, resource.getResourceFile());
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e(TAG,"fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.onShowError(errorCode, message);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    public void initController() {
        // Any previous controller is cleaned up before being replaced, so repeated binder loads
        // release the old one first.
        if (controller != null) {
            controller.cleanup();
        }
        controller = new BinderFileManager();
        // Passes the binder and this presenter, as its FolderListener, to the new manager.
        controller.signDocument(binder, this, null);
    }


    public void deleteFile(BinderFile file) {
        // A null file is logged and ignored. Successful deletes only log, while errors are shown
        // on the view.
        if (file == null) {
            Log.w(TAG,"< file> cannot be null!");
            return;
        }
            controller.deleteFiles2(Arrays.asList(file), new Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.e(TAG,"deleteFile(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG,"deleteFile(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.onShowError(errorCode, message);
                    }
                }
            });

    }

    /**
     * Always reports the share result as not handled.
     */
    public boolean onShareResult(String viewUrl, String picUrl, String fileUrl) {
        return false;
    }
}
