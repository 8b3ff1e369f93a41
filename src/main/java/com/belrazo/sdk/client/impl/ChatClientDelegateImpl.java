/*
 * Serves as the single process-wide entry point of the chat SDK: it holds the server domain
 * settings and app-supplied listeners, and hands out repositories and controllers, all but the
 * meet session controller created fresh on each call. Domains should be set first through
 * setBaseDomain or setDomain, because getResetPasswordUrl and getNotificationManager read them
 * later. The notification manager is re-synced to the current domains on every get. The appearance
 * and notification managers are created lazily once and then kept.
 */
package com.belrazo.sdk.client.impl;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.sdk.LinkConfig;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.impl.AppearanceManagerImpl;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.CategoryRepoImpl;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatRepoImpl;
import com.belrazo.sdk.chat.impl.ChatSearchControllerImpl;
import com.belrazo.sdk.chat.impl.FileControllerImpl;
import com.belrazo.sdk.chat.impl.FileRepoImpl;
import com.belrazo.sdk.chat.impl.FolderRepoImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.impl.MyFavoritesControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodoRepoImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.SignFileRepoImpl;
import com.belrazo.sdk.chat.impl.TodoControllerImpl;
import com.belrazo.sdk.chat.impl.TodoRepoImpl;
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;
import com.belrazo.sdk.common.impl.UserRepoImpl;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

import java.util.Objects;

import core.AppContext;

/**
 * this is the main entry for Chat SDK ChatClientDelegate implement class
 */
public class ChatClientDelegateImpl implements ChatClientDelegate {
    public static final String TAG = "ChatClientDelegateImpl";

    /**
     * Eagerly built singleton; with the private constructor below, every caller shares the same
     * domain fields, listeners and lazily created managers.
     */
    private static final ChatClientDelegateImpl instance = new ChatClientDelegateImpl();

    /**
     * A non-empty baseDomain takes precedence over the httpsDomain/wssDomain pair both in
     * getResetPasswordUrl and in getNotificationManager.
     */
    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    private NotificationManagerImpl notificationManager;
    private AppearanceManagerImpl appearanceManager;
    private LinkConfig linkConfig;
    private EventListener<AuditEvent> auditEventListener;
    private ActionListener<TransactionData> onTransactionButtonListener;

    public EventListener<AuditEvent> getAuditEventListener() {
        return auditEventListener;
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    public ActionListener<TransactionData> getOnTransactionButtonListener() {
        return onTransactionButtonListener;
    }

    public String getResetPasswordUrl() {
        if (!TextUtils.isEmpty(baseDomain)) {
            return String.format("https://%s/forgetpass", baseDomain);
        } else if (!TextUtils.isEmpty(httpsDomain)) {
            if (httpsDomain.endsWith("/")) {
                return String.format("%sforgetpass", httpsDomain);
            } else {
                return String.format("%s/forgetpass", httpsDomain);
            }
        } else {
            throw new IllegalArgumentException("You need set base domain or https domain.");
        }
    }

    /**
     * set Base Domain.
     * @param baseDomain base domain
     */
    public void setBaseDomain(String baseDomain) {
        // While the service is running, settings are reset only when the value actually changes,
        // and the new value must be non-null here or equals throws. Otherwise the value is just
        // stored, with no reset.
        if (isReachable(AppContext.getAppContext())) {
            if (!baseDomain.equals(this.baseDomain)) {
                AppContext.resetDomainSettings(AppContext.getAppContext(), null, this.baseDomain, null, null);
                this.baseDomain = baseDomain;
            }
        } else {
            this.baseDomain = baseDomain;
        }
    }

    /**
     * set custom domain.
     * @param httpsDomain https domain
     * @param wssDomain wss domain
     */
    public void setDomain(String httpsDomain, String wssDomain) {
        if (isReachable(AppContext.getAppContext())) {
            // A change in either URL triggers one reset with the new pair. Both arguments must be
            // non-null while the service is running, since equals is called on each of them.
            if (!httpsDomain.equals(this.httpsDomain) || !wssDomain.equals(this.wssDomain)) {
                AppContext.resetDomainSettings(AppContext.getAppContext(), null, null, httpsDomain, wssDomain);
                this.httpsDomain = httpsDomain;
                this.wssDomain = wssDomain;
            }
        } else {
            this.httpsDomain = httpsDomain;
            this.wssDomain = wssDomain;
        }
    }


    /**
     * Whether the domain switch takes effect through AppContext depends only on
     * UiUtils.isServiceRunning for the app context.
     */
    private boolean isReachable(Context context) {
        return UiUtils.isServiceRunning(context);
    }

    private ChatClientDelegateImpl() {
    }

    public static ChatClientDelegateImpl getInstance() {
        return instance;
    }

    @Override
    public CategoryRepo createCategoryRepo() {
        return new CategoryRepoImpl();
    }

    @Override
    public ChatController createChatController(Chat chat) {
        return new ChatControllerImpl(chat);
    }

    @Override
    public ChatRepo createChatRepo() {
        return new ChatRepoImpl();
    }

    public ChatSearchController createChatSearchController(Chat chat) {
        return new ChatSearchControllerImpl(chat);
    }

    @Override
    public FileController createFileController(File file) {
        return new FileControllerImpl(file);
    }

    @Override
    public FileRepo createFileRepo(Chat chat) {
        return new FileRepoImpl(chat);
    }

    @Override
    public FolderRepo createFolderRepo(Chat chat) {
        return new FolderRepoImpl(chat);
    }

    @Override
    public GlobalSearchController createGlobalSearchController() {
        return new GlobalSearchControllerImpl();
    }

    @Override
    public MeetRepo createMeetRepo() {
        return new MeetRepoImpl();
    }

    @Override
    public MeetSessionController createMeetSessionController(MeetSession meetSession) {
        // A controller already registered in ActionListenerManager under the current live session
        // key is reused and refreshed through checkup, and the meetSession argument is then
        // ignored. Only when none is registered is a new controller built for the given session.
        MeetSessionController controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().
                getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (controller != null) {
            ((MeetSessionControllerImpl)controller).checkup();
        } else {
            controller = new MeetSessionControllerImpl(meetSession);
        }
        return controller;
    }

    @Override
    public MeetRingController createMeetRingController() {
        return new MeetRingControllerImpl();
    }

    @Override
    public MyTodoRepo createMyTodoRepo() {
        return new MyTodoRepoImpl();
    }

    @Override
    public SignFileRepo createSignFileRepo(Chat chat) {
        return new SignFileRepoImpl(chat);
    }

    @Override
    public TodoController createTodoController(Todo todo) {
        return new TodoControllerImpl(todo);
    }

    @Override
    public TodoRepo createTodoRepo(Chat chat) {
        return new TodoRepoImpl(chat);
    }

    @Override
    public UserRepo createUserRepo() {
        return new UserRepoImpl();
    }

    public LinkConfig getLinkConfig() {
        return linkConfig;
    }

    public void setLinkConfig(LinkConfig config) {
        linkConfig = config;
    }

    @Override
    public AppearanceManager getAppearanceManager() {
        // Locking on the class object makes concurrent first calls share one
        // AppearanceManagerImpl; later calls return the stored instance.
        synchronized (ChatClientDelegateImpl.class) {
            if (appearanceManager == null) {
                appearanceManager = new AppearanceManagerImpl();
            }
        }
        return appearanceManager;
    }

    @Override
    public NotificationManager getNotificationManager() {
        // The same class lock guards creation and the domain sync, so two threads cannot push
        // different domains into the manager at the same time.
        synchronized (ChatClientDelegateImpl.class) {
            if (notificationManager == null) {
                notificationManager = new NotificationManagerImpl();
            }
            // The manager is updated only when its values differ, so repeated gets do no redundant
            // work. Objects.equals tolerates nulls, so with no domain set a fresh manager whose
            // values are also null is left untouched.
            if (!TextUtils.isEmpty(getBaseDomain())) {
                // check base domain.
                if (!Objects.equals(notificationManager.getBaseDomain(), getBaseDomain())) {
                    notificationManager.setBaseDomain(getBaseDomain());
                }
            } else {
                // With no base domain, the https and wss values are pushed together whenever
                // either one differs, keeping the pair consistent inside the manager.
                if (!Objects.equals(notificationManager.getHttpsDomain(), httpsDomain) ||
                    !Objects.equals(notificationManager.getWssDomain(), wssDomain)) {
                    notificationManager.setDomain(httpsDomain, wssDomain);
                }
            }
        }
        return notificationManager;
    }

    @Override
    public void setAuditCallback(EventListener<AuditEvent> eventListener) {
        // Replaces any earlier listener; passing null clears it. The stored value is read back
        // through getAuditEventListener.
        auditEventListener = eventListener;
    }

    @Override
    public MentionsController getMentionsController() {
        // Despite the get prefix, this and the next two methods build a new controller on every
        // call rather than caching one.
        return new MentionsControllerImpl();
    }

    @Override
    public MyFavoritesController getMyFavoritesController() {
        return new MyFavoritesControllerImpl();
    }

    @Override
    public MyTodosController getMyTodosController() {
        return new MyTodosControllerImpl();
    }

    @Override
    public void setOnTransactionButtonListener(ActionListener<TransactionData> onTransactionButtonListener) {
        // Replaces any previous listener, which callers read back through
        // getOnTransactionButtonListener; null clears it.
        this.onTransactionButtonListener = onTransactionButtonListener;
    }
}
