/*
 * Presents one binder page: it loads the page image, keeps a cache of the page's elements, and
 * turns view actions into repository calls that create, change and remove elements, including the
 * multi-step signature flows. bind must run first, since it creates the repository that attachView
 * and the action methods use. attachView then loads the elements and comments, and the repository
 * reports later changes back through the RosterListener methods, which keep both caches in step.
 * Image loading has two stages, a background image from enable and the original from setEnabled,
 * and onStarted redraws whichever was loaded last. Results reach the caller's cb, and failures
 * pass through handleError.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;

import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.binder.model.SignatureElement;

import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.PageController;

import app.board.helpers.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import config.AppConfig;

import app.sign.ElementTypes;

public class PageElementPresenter implements ImagePagePresenter, BinderRequests.RosterListener {
    static final String TAG = ImagePagePresenter.class.getSimpleName();
    /**
     * These are package-private so the helper callback classes can reach the view and repository.
     * view is null while detached, and most callbacks check it before use.
     */
    ImagePageView view;
    BinderRequests repository;

    /**
     * Never null after bind, which replaces a null page with an empty PageEntity.
     */
    private PageEntity page;
    /**
     * Both maps are keyed by element id. svgTags lets onElementsUpdated tell a real tag change from a
     * repeated notification.
     */
    private Map<String, BinderElement> elements = new HashMap<>();
    private Map<String, String> svgTags = new HashMap<>();
    /**
     * Last image path delivered by enable or setEnabled; onStarted draws it again.
     */
    private String resourcePath;
    /**
     * Non-null only while view.replaceElements runs, so that exists can recognise elements being
     * replaced during that call.
     */
    private List<BinderElement> pendingElements = null;
    /**
     * True once the original image has been shown, which makes setEnabled skip reloading. enable
     * resets it when the background image arrives.
     */
    private boolean fullSize = false;
    /**
     * Set through setContext. isWifiConnected needs it, and cleanup clears it.
     */
    private Context context;

    /**
     * Removes one signature element by wrapping it in a single-entry list for removeMembers. On
     * success the signature is marked modified and the view is told through notifyElementAdded
     * before cb completes.
     */
    private void deleteSignatureElement(final BinderElement binderElement, final Callback<Void> cb) {
        final List<BinderElement> elements = new ArrayList<>(1);
        elements.add(binderElement);
        repository.removeMembers(elements, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                AppConfig.getInstance().setSignatureModified(true);
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.notifyElementAdded(binderElement);
                }
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errCode, errMsg);
                handleError(errCode, errMsg, cb);
            }
        });
    }

    /**
     * Shared failure path for the repository calls here. Code 3000, which this class passes when
     * the view reports no network, makes the view redraw through notifyChanged; any other code
     * dismisses the overlay. cb hears of the error only while a view is attached.
     */
    final void handleError(int errCode, String errMsg, Callback<Void> cb) {
        if (view != null) {
            if (errCode == 3000) {
                view.notifyChanged();
            } else {
                view.dismissOverlay();
            }
            if (cb != null) {
                cb.onError(errCode, errMsg);
            }
        }
    }

    /**
     * setContext must have run first. Returns false when there is no Wi-Fi network info at all.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkinfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkinfo != null ? wifiNetworkinfo.isConnected() : false;
    }

    /**
     * Stores the view, then loads the page's elements and comment positions. bind must already
     * have created the repository.
     */
    @Override
    public void attachView(ImagePageView view) {
        this.view = view;
        repository.loadMembers(new Callback<List<BinderElement>>() {
            @Override
            public void onCompleted(List<BinderElement> binderElements) {
                Log.i(TAG, "onCompleted called with: response = {}", binderElements);
                Iterator<BinderElement> iterator = binderElements.iterator();
                while (iterator.hasNext()) {
                    BinderElement binderElement = iterator.next();
                    // A signature element is kept only if its signee is set. Otherwise it is
                    // removed from the list itself, so addAnnotations never receives it and
                    // neither cache holds it.
                    if (ElementTypes.isSignature(binderElement.getSvgTagType())) {
                        SignatureElement se = binderElement.toSignature();
                        if (se.getSignee() != null) {
                            elements.put(binderElement.getId(), binderElement);
                            svgTags.put(binderElement.getId(), binderElement.getSvgTag());
                        } else {
                            iterator.remove();
                        }
                    } else {
                        elements.put(binderElement.getId(), binderElement);
                        svgTags.put(binderElement.getId(), binderElement.getSvgTag());
                    }
                }
                if (view != null && !binderElements.isEmpty()) {
                    view.addAnnotations(binderElements);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errCode, errMsg);
            }
        });

        subscribeComments();
    }

    /**
     * Detaches the view and empties the element cache. svgTags is kept, so a later onElementsUpdated
     * still compares against the old tags.
     */
    @Override
    public void release() {
        elements.clear();
        view = null;
    }

    /**
     * Each bind creates a fresh PageController, registers this presenter as the page's listener
     * and resets it. A null page is replaced by an empty PageEntity, so later reads of page need
     * no null check.
     */
    @Override
    public void bind(PageEntity page) {
        this.page = page;
        if (page == null) {
            this.page = new PageEntity();
        }
        this.repository = new PageController();
        this.repository.bindListener(this.page, this);
        this.repository.reset();
    }

    /**
     * After cleanup the repository and the element cache are both null. Methods that use them,
     * such as attachView, download, copyFiles or fetchUrl, must not be called on this instance
     * afterwards.
     */
    @Override
    public void cleanup() {
        if (repository != null) {
            repository.cleanup();
            repository = null;
        }
        elements = null;
        context = null;
    }

    /**
     * Removes or updates the cached element with this id, choosing the call by element type and
     * mode. view must be attached, since it is used without a null check. The network check comes
     * first, so an offline call reports code 3000 even for an unknown id. An id missing from
     * elements does nothing, and cb is never called.
     */
    @Override
    public void download(final String id, int svgTagType, final Callback<Void> cb) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", id, svgTagType);
        if (!view.isNetworkConnected()) {
            handleError(3000, null, cb);
            return;
        }

        if (elements.containsKey(id)) {
            // Signature elements are deleted. In mode 1 the member is first removed through
            // removeMember, and the delete runs only when that succeeds; in any other mode the
            // delete runs straight away.
            if (ElementTypes.isSignature(svgTagType)) {// signature elements
                if (AppConfig.getInstance().getMode() == 1) {
                    repository.removeMember(elements.get(id), new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                            // elements.get(id) is read again when this callback fires, not when
                            // the request started.
                            deleteSignatureElement(elements.get(id), cb);
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                            handleError(errCode, errMsg, cb);
                        }
                    });
                } else {
                    deleteSignatureElement(elements.get(id), cb);
                }
            } else {
                // Other element types go through updateMember with the cached element, and cb
                // completes with no further view update.
                repository.updateMember(elements.get(id), new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                        if (cb != null) {
                            cb.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errCode, errMsg);
                        handleError(errCode, errMsg, cb);
                    }
                });
            }
        }
    }

    /**
     * Chooses how to show the page by its type. Page type 0 shows a blank page. A GIF shows a play
     * button instead of loading when there is no Wi-Fi, the original image is not local and the
     * original resource is larger than 2097152; otherwise it loads the original through
     * setEnabled. Any other page loads its background image first, and in that case view must be
     * attached.
     */
    @Override
    public void enable() {
        if (page.getPageType() == 0) {
            if (view != null) {
                view.setBlankPage();
            }

        } else if (page.isGif()) {
            // All four conditions must hold to defer loading, so a GIF whose original resource is
            // null loads at once.
            if (!isWifiConnected() && !page.isOriginalImageExist() && null != page.getOriginalResource() && page.getOriginalResource().getFileSize() > 2097152L) {
                if (view != null) {
                    view.setPlayButtonVisible(true);
                }
            } else {
                if (view != null) {
                    view.setPlayButtonVisible(false);
                }
                setEnabled(true);
            }
        } else {
            view.showProgress();
            page.initBackgroundPath(new EntityBase.PropertyListener() {
                @Override
                public void onCompleted(String propertyId, String resourcePath) {
                    // resourcePath is saved even when the view has gone, so onStarted can draw it
                    // later.
                    PageElementPresenter.this.resourcePath = resourcePath;
                    if (view != null) {
                        fullSize = false;
                        // The rotation is reduced modulo 360, so a rotate of 450 draws at 90.
                        // false marks the image as not full size.
                        view.updateElement(resourcePath, (int) (page.getRotate() % 360), page.isGif(), false);
                        view.hideProgress();
                    }
                }

                @Override
                public void onProgress(String propertyId, long numBytesDownloaded, long numBytesTotal) {
                }

                @Override
                public void onError(String propertyId, int errorCode, String errorMessage) {
                    Log.e(TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMessage + "]");
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Passes on only elements that are new to svgTags or whose tag has changed, and updates
     * svgTags for them; the elements map itself is not touched. For example, if tag A is cached,
     * an update carrying A is logged and skipped, while one carrying B goes to the view and B is
     * cached.
     */
    @Override
    public void onElementsUpdated(List<BinderElement> binderElements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", binderElements);
        List<BinderElement> updatedElements = new ArrayList<>();
        for (BinderElement binderElement : binderElements) {
            if ((!svgTags.containsKey(binderElement.getId()) || !svgTags.get(binderElement.getId()).equals(binderElement.getSvgTag()))) {
                // Cache the SVG tag.
                updatedElements.add(binderElement);
                svgTags.put(binderElement.getId(), binderElement.getSvgTag());
            } else {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", binderElement.getId());
            }
        }

        if (view != null && !updatedElements.isEmpty()) {
            // pendingElements is set only for the duration of replaceElements, so an exists call
            // made during it returns true for these ids. It is cleared right after.
            pendingElements = updatedElements;
            view.replaceElements(updatedElements);
            pendingElements = null;
        }
    }

    /**
     * Drops each removed id from both caches, then hands the whole list to the view, including ids
     * that were never cached.
     */
    @Override
    public void onElementsRemoved(List<BinderElement> binderElements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", binderElements);
        Iterator<BinderElement> iterator = binderElements.iterator();
        while (iterator.hasNext()) {
            BinderElement element = iterator.next();
            elements.remove(element.getId());
            svgTags.remove(element.getId());
        }

        if (view != null) {
            view.removeElements(binderElements);
        }
    }

    /**
     * Creates an element on the server for the view's temporary id. Signature types need the
     * network and the current assignee, and the work continues in CreateSignatureCallback. Other
     * types go through fetchBinderMembers, and on success the temporary id is remapped to the
     * server id; on that path cb is called only on error.
     */
    @Override
    public void moveFiles(final String id, String svgTag, final int svgTagType, final List<String> names, final List<String> paths, final Callback<Void> cb) {
        Log.d(TAG, "createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], elementType = [" + svgTagType + "], names = [" + names + "], paths = [" + paths + "]");

        if (ElementTypes.isSignature(svgTagType)) {
            if (!view.isNetworkConnected()) {
                handleError(3000, null, cb);
                return;
            }

            final SignatureRequest signatureRequest = AppConfig.getInstance().getCurrentAssignee();
            AppConfig.getInstance().getCurrentAssignee();
            // The client id travels inside CreateSignatureCallback, so the view's temporary id can
            // be remapped once the server replies.
            repository.fetchMember(svgTag, svgTagType, new CreateSignatureCallback(PageElementPresenter.this, id, signatureRequest, names, svgTag, paths, cb));
        } else {
            repository.fetchBinderMembers(svgTag, svgTagType, names, paths, new Callback<BinderElement>() {
                @Override
                public void onCompleted(BinderElement binderElement) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", binderElement);
                    if (PageElementPresenter.this.view != null) {
                        PageElementPresenter.this.view.remapId(id, binderElement.getId());
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errCode, errMsg);
                    handleError(errCode, errMsg, cb);
                }
            }, false);
        }
    }

    /**
     * Loads the original image once. Progress is shown only when enabling and not yet at full
     * size, and an image already at full size returns early without a new request. fullSize
     * becomes true only if a view is attached when the image arrives, so a load that finishes
     * while detached is requested again next time.
     */
    @Override
    public void setEnabled(boolean enable) {
        if (page == null) {
            return;
        }
        if (view != null && enable && !fullSize) {
            view.showProgress();
        }

        if (fullSize)
            return;

        page.initOriginalImagePath(new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String propertyId, String resourcePath) {
                PageElementPresenter.this.resourcePath = resourcePath;
                if (view != null) {
                    fullSize = true;
                    view.updateElement(resourcePath, (int) (page.getRotate() % 360), page.isGif(), true);
                    view.hideProgress();
                }
            }

            @Override
            public void onProgress(String propertyId, long numBytesDownloaded, long numBytesTotal) {
            }

            @Override
            public void onError(String propertyId, int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Sends edited content for an element. view must be attached. In the mode 2 and mode 4
     * signature branches, the id must be in elements, or toSignature fails. Before sending, paths
     * are filtered and their names are kept in step by index, which needs pNames to be at least as
     * long as pPaths.
     */
    @Override
    public void copyFiles(final String id, String svgTag, int svgTagType, List<String> pNames, List<String> pPaths, final Callback<Void> cb) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", id, svgTag, svgTagType, pNames, pPaths);
        if (!view.isNetworkConnected()) {
            handleError(3000, null, cb);
            return;
        }
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        if (pPaths != null && !pPaths.isEmpty() && pNames != null && !pNames.isEmpty()) {
            for (ListIterator<String> iter = pPaths.listIterator(); iter.hasNext(); ) {
                final int index = iter.nextIndex();
                String str = iter.next();
                // A path is kept unless it contains binder.data without the current user id. With
                // current user u2, x/binder.data/u1/a.png is dropped along with its name, while
                // /tmp/b.png and x/binder.data/u2/c.png are kept.
                if (!str.contains("binder.data") || str.contains(LoggerProvider.getInstance().getCurrentUserId())) {
                    paths.add(str);
                    names.add(pNames.get(index));
                }
            }
        }
        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", id, svgTag, names, paths);

        if (ElementTypes.isSignature(svgTagType)) {// signature elements
            if (AppConfig.getInstance().getMode() == 1) {
                AppConfig.getInstance().setSignatureModified(true);
                repository.updateMemberRoles(elements.get(id), svgTag, names, paths, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (cb != null) {
                            cb.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errCode, errMsg);
                        handleError(errCode, errMsg, cb);
                    }
                });
            } else if (AppConfig.getInstance().getMode() == 2) {
                final SignatureElement signatureElement = elements.get(id).toSignature();
                // Tag type 100 is always sent as signed; other types take the signed state stored
                // for this id.
                if (signatureElement.getSvgTagType() == 100) {
                    signatureElement.setSigned(true);
                } else {
                    signatureElement.setSigned(AppConfig.getInstance().isSigned(id));
                }
                if (pNames != null && pNames.size() > 0) {
                    // pPaths.get(0) needs pPaths to have an entry whenever pNames does. Only this
                    // branch refreshes the view's text content, since only it sends a name and a
                    // path.
                    repository.completeTodo(signatureElement, svgTag, pNames.get(0), pPaths.get(0), new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                view.updateTextContent(signatureElement.getId());
                            }
                            if (cb != null) {
                                cb.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                            handleError(errCode, errMsg, cb);
                        }
                    });
                } else {
                    repository.completeTodo(signatureElement, svgTag, null, null,
                            new Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                                    if (cb != null) {
                                        cb.onCompleted(null);
                                    }
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                                    handleError(errCode, errMsg, cb);
                                }
                            });
                }
            } else if (AppConfig.getInstance().getMode() == 4) {
                // Mode 4 uses the stored signed state for every tag type, with no special case for
                // tag type 100.
                final SignatureElement signatureElement = elements.get(id).toSignature();
                signatureElement.setSigned(AppConfig.getInstance().isSigned(id));
                if (pNames != null && pNames.size() > 0) {
                    repository.updateTodo(signatureElement, svgTag, pNames.get(0), pPaths.get(0), new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                view.updateTextContent(signatureElement.getId());
                            }
                            if (cb != null) {
                                cb.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                            handleError(errCode, errMsg, cb);
                        }
                    });
                } else {
                    repository.updateTodo(signatureElement, svgTag, null, null,
                            new Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                                    if (cb != null) {
                                        cb.onCompleted(null);
                                    }
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                                    handleError(errCode, errMsg, cb);
                                }
                            });
                }

            }
        } else {
            // Non-signature elements are updated through inviteMember with the filtered names and
            // paths.
            repository.inviteMember(elements.get(id), svgTag, names, paths, new Callback<BinderElement>() {
                @Override
                public void onCompleted(BinderElement binderElement) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", binderElement);
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errCode, errMsg);
                    handleError(errCode, errMsg, cb);
                }
            });
        }
    }

    /**
     * Resolves a named resource of a cached element and forwards the path or the error to cb. An
     * unknown id returns at once, and cb is never called.
     */
    @Override
    public void fetchUrl(String id, String name, final Callback<String> cb) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + name + "]");
        BinderElement binderElement = elements.get(id);
        if (binderElement == null) {
            return;
        }
        binderElement.fetchResourcePath(name, new Callback<String>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                cb.onError(errorCode, errorMessage);

            }

            @Override
            public void onCompleted(String path) {
                cb.onCompleted(path);
            }
        });
    }

    /**
     * Caches each new element under its id in both maps before the view adds them, so later
     * updates are compared against these tags.
     */
    @Override
    public void onElementsAdded(List<BinderElement> binderElements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", binderElements);
        for (BinderElement binderElement : binderElements) {
            elements.put(binderElement.getId(), binderElement);
            svgTags.put(binderElement.getId(), binderElement.getSvgTag());
        }

        if (view != null) {
            view.addElements(binderElements);
        }
    }

    /**
     * Decides whether the element with this client id may be handled, and returns false when
     * offline. Otherwise it returns true for an id being replaced right now, an id not in the
     * cache, any signature element, and an element with no creator or one created by the current
     * user. Only an element created by another user returns false. view must be attached.
     */
    @Override
    public boolean exists(final String clientId) {
        if (!view.isNetworkConnected()) {
            return false;
        }

        if (!CollectionUtils.isEmpty(pendingElements)) {
            for (BinderElement element : pendingElements) {
                // This match ignores case, unlike the exact-key lookup in elements below.
                if (clientId.equalsIgnoreCase(element.getId())) {
                    return true;
                }
            }
        }
        BinderElement element = elements.get(clientId);
        if (element == null) {
            return true;
        }

        if (ElementTypes.isSignature(element.getSvgTagType())) {
            return true;
        }

        UserBase user = element.getCreator();
        if (user == null || user.isMyself()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Redraws the last image on start, only in mode 0 and only for a page whose type is not 0. The
     * full-size flag is passed if the original was loaded and the page is not TIFF; otherwise the
     * view gets false.
     */
    @Override
    public void onStarted() {
        if (view != null && page.getPageType() != 0) {
            if (AppConfig.getInstance().getMode() == 0) {
                if (fullSize && !page.isTiff()) {
                    view.updateElement(resourcePath, (int) (page.getRotate() % 360), page.isGif(), true);
                } else {
                    view.updateElement(resourcePath, (int) (page.getRotate() % 360), page.isGif(), false);
                }
            }
        }
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onClosed() {

    }

    /**
     * Loads all comment positions and shows them. The page listener methods below call this again
     * on every add, update or removal, and ignore the list they receive.
     */
    private void subscribeComments() {
        repository.loadPages(new Callback<List<CommentPosition>>() {
            @Override
            public void onCompleted(List<CommentPosition> positions) {
                Log.d(TAG, "onCompleted() called with: response = {}", positions);
                if (view != null) {
                    view.showPositionComments(positions);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
            }
        });
    }

    @Override
    public void onPagesAdded(List<CommentPosition> list) {
        subscribeComments();
    }

    @Override
    public void onPagesUpdated(List<CommentPosition> list) {
        subscribeComments();
    }

    @Override
    public void onPagesRemoved(List<CommentPosition> list) {
        subscribeComments();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
