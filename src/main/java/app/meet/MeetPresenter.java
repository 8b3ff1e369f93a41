/*
 * Presents one meet binder to a MeetView: members, host and records, recurrence rewrites when an
 * occurrence is edited or removed, and sharing files into a binder. initWithFlow creates the
 * MeetManager model, which reports back through BinderApi.MeetListener, and a BinderRepository;
 * several methods skip their work while either is still null. setBinder and onBinderLoadSuccess
 * call refreshBinder, which either subscribes to binder events that drive updateView or shows
 * members straight from the base object. Meet changes arrive through both the MeetListener
 * callbacks and EventBus ItemPayload events, and cleanup releases both models and nulls them.
 */
package app.meet;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.binder.files.BinderObjectPresenter;
import app.binder.model.BoardUser;
import app.binder.model.Choice;
import app.binder.model.FeedItem;
import app.board.SessionManager;
import app.callback.BinderApi;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.EventListener2;
import app.callback.MeetManager;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import core.MeetConfig;
import app.deeplink.MeetUtils;
import app.payload.ItemPayload;
import com.google.ical.values.DateTimeValueImpl;
import app.util.BinderUtil2;
import app.util.EntityFileUtil;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class MeetPresenter extends BinderObjectPresenter<MeetView, UserBinder> implements BinderApi.MeetListener {
    /**
     * Log tag used by every Log call in this class.
     */
    static final String TAG4 = "f";

    /**
     * Set by showMembers and never cleared in this class, so once it turns true the roster merge
     * applies to every later member update.
     */
    private boolean showPastMembers = false;

    /**
     * Meet-level operations and the source of the MeetListener callbacks; it exists only between
     * initWithFlow and cleanup.
     */
    private BinderApi meetModel;

    /**
     * Binder-level events, member fetch, records and sharing; it also exists only between
     * initWithFlow and cleanup.
     */
    private BinderApi2 binderManager;

    /**
     * Shows add-file progress, then shares the record into the folder under the name
     * EntityFileUtil.buildUniqueName derives from the record name and the bundle's arg_file_list.
     * The callback must hide the progress, as the 107 handler does.
     */
    private void addFilesToBinder(ResourceEntity record, UserBinder meetChat, BinderFolder folder, Bundle binder, Callback<Void> callback) {
        if (view != null) {
            view.showAddFileProgress();
        }

        String displayName = EntityFileUtil.buildUniqueName(record.getName(), binder.getStringArrayList("arg_file_list"));

        binderManager.shareItem(record, meetChat, folder, displayName, callback);
    }

    /**
     * Fills a new MeetInfo from baseObject.copyForOriginalRecurrent() rather than from baseObject
     * itself. The host is set to the session's current user and editing is allowed; callers then
     * override start, end, rrule or exdate before updateMeetInfo.
     */
    private MeetInfo buildMeetInfo() {
        UserBinder copy = baseObject.copyForOriginalRecurrent();
        final MeetInfo meet = new MeetInfo();
        meet.setTopic(copy.getMeetTopic());
        meet.setAgenda(copy.getAgenda());
        meet.setStartTime(new Date(copy.getScheduledStartTime()));
        meet.setEndTime(new Date(copy.getScheduledEndTime()));
        meet.setRrule(copy.getRrule());
        meet.setTimezone(copy.getMeetTimezone());
        meet.setExdate(copy.getExdate());
        meet.setAllowEditing(true);
        meet.setHost(SessionManager.getInstance().getCurrentUser());
        meet.setReminderInterval(copy.getMeetReminderInterval());
        meet.setPasswordProtected(copy.isPasswordProtected());
        meet.setPrivate(copy.isPrivate());
        meet.setHostVideoOn(copy.isHostVideoOn());
        meet.setParticipantVideoOn(copy.isParticipantVideoOn());
        meet.setMuteParticipantsUponEntry(copy.isMuteParticipantsUponEntry());
        meet.setWaitingRoomEnabled(copy.isWaitingRoomEnabled());
        return meet;
    }

    /**
     * The models are created only after the superclass has taken the flow, and registering as
     * listener is what routes onMeetsDeleted and onMeetsUpdated here.
     */
    @Override
    public void initWithFlow(FeedItem flow) {
        super.initWithFlow(flow);
        meetModel = createMeetModel();
        meetModel.addListener(this);

        binderManager = new BinderRepository();
    }

    /**
     * Only the first feed is inspected; type 801 or 806 triggers updateView.
     */
    @Override
    public void onTodosUpdated(List<BinderFeed> feeds) {
        super.onTodosUpdated(feeds);

        if (feeds != null && !feeds.isEmpty()) {
            BinderFeed feed = feeds.get(0);
            if (feed != null) {
                int type = feed.getType();
                if (type == 801 || type == 806) {
                    updateView();
                }
            }
        }
    }

    /**
     * When the current user's id matches a base-object member, or a flow exists, it subscribes to
     * binder events and requests the summary, so the view updates later through updateView, or
     * closes on disconnect. Otherwise it draws members, owner and records directly from the base
     * object. Example: a non-member opening a meet without a flow sees only this static list.
     */
    private void refreshBinder() {
        if (baseObject != null) {
            boolean isMember = false;

            List<BoardUser> members = baseObject.getMemberInfo().getMembers();
            for (BoardUser member : members) {
                // Fetched again on each pass; a null user means no member can match.
                CurrentUser currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
                if (currentUser != null && member.getUserId().equals(currentUser.getUserId())) {
                    isMember = true;
                    break;
                }
            }

            if (isMember || flow != null) {
                // Connect, sync completion and load success all repaint members and host. Each
                // qualifying refreshBinder call adds another such listener.
                binderManager.addEventListener(new BinderApi2.BinderEventListenerAdapter() {
                    @Override
                    public void onConnected() {
                        Log.d(TAG4, "onBinderUpdated");
                        updateView();
                    }

                    @Override
                    public void onDisconnected() {
                        Log.d(TAG4, "onBinderDeleted");
                        if (view != null) {
                            view.onClose();
                        }
                    }

                    @Override
                    public void onSyncCompleted() {
                        Log.d(TAG4, "onBinderUpToDate");
                        updateView();
                    }

                    @Override
                    public void onBinderLoadSuccess(boolean online) {
                        updateView();
                    }
                });

                // No callback is passed, so the view is refreshed only through the listener just
                // added.
                binderManager.fetchBinderSummary(baseObject, null);
            } else {
                if (view != null) {
                    // This path passes the past-members flag to showBinderMembers, whereas
                    // updateView passes hasEditPermission().
                    showMembers(baseObject.getMemberInfo().getMembers());
                    view.showHost(baseObject.getMemberInfo().getOwner());
                    view.showBinderMembers(getMemberList(), baseObject.getMemberInfo().isPastMembers());
                }
            }


        } else {
            Log.w(TAG4, "onBinderLoadSuccess: no base object!");
        }
    }

    /**
     * The meet-member list from loadMembers arrives through its own callback, separate from the
     * records and host drawn here from binderManager's current binder.
     */
    private void updateView() {
        loadMembers();
        if (view != null) {
            view.clearMembers();
            view.showBinderMembers(getMemberList(), hasEditPermission());

            view.showHost(binderManager.getCurrentBinder().getOwner());
        }
    }

    /**
     * Errors are ignored, so the previously shown member list stays.
     */
    private void loadMembers() {
        if (binderManager != null) {
            binderManager.fetchRoot(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> users) {
                    showMembers(users);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * Ends the series: the end date is MeetUtils' last-occurrence end, or getPreviousDayEnd when
     * that is null. It is written into the parsed rrule with end type 5, and the rrule is
     * serialized back onto a MeetInfo from buildMeetInfo before saving.
     */
    private void updateRepeatEnd() {
        Date updateTime = MeetUtils.getLastOccurrenceEnd(baseObject);
        if (updateTime == null) {
            updateTime = MeetUtils.getPreviousDayEnd(baseObject);
        }

        AppContext app = AppContext.getInstance();
        MeetConfig galdaZa = app.getGaldaZa();
        RepeatEntity repeat = galdaZa.getProvider().parseRrule(baseObject.getRrule());
        repeat.setEndDate(updateTime);
        repeat.setEndType(5);

        String rrule = galdaZa.getProvider().toRrule(repeat);

        MeetInfo meet = buildMeetInfo();
        meet.setRrule(rrule);

        updateMeetInfo(meet);
    }

    @Override
    public void onMeetsCreated(List<UserBinder> binders) {
    }

    /**
     * Closes the view once when any deleted binder has the same id as the base object.
     */
    @Override
    public void onMeetsDeleted(List<UserBinder> binders) {
        for (UserBinder binder : binders) {
            if (BinderUtil2.isSameBinderById(binder, baseObject)) {
                if (view != null) {
                    view.onClose();
                }
                break;
            }
        }
    }

    /**
     * On the first id match it drops the base object's cache, reloads meet members and redraws the
     * records with the edit flag.
     */
    @Override
    public void onMeetsUpdated(List<UserBinder> binders) {
        for (UserBinder binder : binders) {
            if (BinderUtil2.isSameBinderById(binder, baseObject)) {
                baseObject.clearCache();
                loadMembers();

                if (view != null) {
                    view.clearMembers();
                    view.showBinderMembers(getMemberList(), hasEditPermission());
                }
                break;
            }
        }
    }

    /**
     * Merged entries come back as MemberItem and are unwrapped; the else branch copies the users
     * unchanged because the view takes List<UserBase>.
     */
    private void showMembers(List<BoardUser> users) {

        // An ended recurring meet lists its members merged with the roster
        if(baseObject!=null && baseObject.isRecurringMeet() && baseObject.getScheduledEndTime()<System.currentTimeMillis())
        	showPastMembers = true;

        if (showPastMembers) {
            List<MemberItem> members = MeetUtils.mergeContacts(users, baseObject.getMemberInfo().getRosters());
            List<UserBase> result = new ArrayList<>();
            for (MemberItem member : members) {
                result.add(member.getMember());
            }

            if (view != null) {
                view.showMeetMembers(result);
            }
        } else {
            List<UserBase> result = new ArrayList<>();
            for (BoardUser user : users) {
                result.add(user);
            }
            if (view != null) {
                view.showMeetMembers(result);
            }
        }
    }

    /**
     * The reload is skipped if initWithFlow has not yet created the meet model.
     */
    @Override
    public void initWithView(@NonNull MeetView view) {
        super.initWithView(view);

        // Runs after super.initWithView so the view is already set when the model is reloaded.
        unbindListener();
    }

    private void unbindListener() {
        if (meetModel != null) {
            meetModel.loadBinders(null);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Membership is re-evaluated immediately, which can register one more binder event listener.
     */
    public void setBinder(@NonNull UserBinder binder) {
        baseObject = binder;

        refreshBinder();
    }

    /**
     * Success and error are both ignored, so the view gets no feedback.
     */
    public void updateMeetTime(long duration) {
        if (meetModel != null) {
            meetModel.setBinderExpiration(baseObject, duration, new Callback<Void>() {
                @Override
                public void onCompleted(Void arg) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    /**
     * Uses leaveBinder; progress is hidden on success or failure and nothing else is reported.
     */
    public void removeAllOccurrences(UserBinder meet) {
        if (meetModel != null) {
            if (view != null) {
                view.showProgress();
            }

            meetModel.leaveBinder(meet, new Callback<Void>() {
                @Override
                public void onCompleted(Void arg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }

    }

    /**
     * Same pattern through archiveBinder.
     */
    public void removeOccurrence(UserBinder meet) {
        if (meetModel != null) {
            if (view != null) {
                view.showProgress();
            }

            meetModel.archiveBinder(meet, new Callback<Void>() {
                @Override
                public void onCompleted(Void arg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }

    }

    /**
     * Same pattern through deleteBinder, but with no null check on meetModel, so it is valid only
     * between initWithFlow and cleanup.
     */
    public void removeThisAndFollowing(UserBinder meet) {
        if (view != null) {
            view.showProgress();
        }

        meetModel.deleteBinder(meet, new Callback<Void>() {
            @Override
            public void onCompleted(Void arg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Same pattern through renameBinder, also without a meetModel check.
     */
    public void removeOnlyThis(UserBinder meet) {
        if (view != null) {
            view.showProgress();
        }
        meetModel.renameBinder(meet, new Callback<Void>() {
            @Override
            public void onCompleted(Void arg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Scope 10 goes to removeAllOccurrences, 20 to removeThisAndFollowing with the given meet; any
     * other value, for example 30, passes meet.copyForOriginalRecurrent() instead.
     */
    public void deleteByScope(UserBinder meet, int scope) {
        if (scope == 10) {
            removeAllOccurrences(meet);
        } else if (scope == 20) {
            removeThisAndFollowing(meet);
        } else {
            removeThisAndFollowing(meet.copyForOriginalRecurrent());
        }
    }

    /**
     * Scope 10 goes to removeOccurrence, 20 to removeOnlyThis; any other value passes the original
     * recurrent copy to removeOnlyThis.
     */
    public void removeByScope(UserBinder meet, int scope) {
        if (scope == 10) {
            removeOccurrence(meet);
        } else if (scope == 20) {
            removeOnlyThis(meet);
        } else {
            removeOnlyThis(meet.copyForOriginalRecurrent());
        }
    }

    /**
     * Chooses how to rewrite the series around this occurrence, checked in order. A single or
     * middle occurrence is added to the exdates, the original one moves the series start, and the
     * last one ends the series. A meet that is both single and original therefore takes the exdate
     * path.
     */
    public void updateMeetByType() {
        boolean isOnlyOne = MeetUtils.isSingleOccurrence(baseObject);
        boolean isOriginalMeet = MeetUtils.isOriginalOccurrence(baseObject);
        boolean isLastMeet = MeetUtils.isLastOccurrence(baseObject);

        Log.i(TAG4, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);

        if (isOnlyOne) {
            addOccurrenceDate();
        } else if (isOriginalMeet) {
            updateFromOriginal();
        } else if (isLastMeet) {
            updateRepeatEnd();
        } else {
            addOccurrenceDate();
        }
    }

    private BinderApi createMeetModel() {
        return new MeetManager();
    }

    private void addOccurrenceDate() {
        // Starts in the device's default time zone until the meet's zone replaces it.
        Calendar cal = new GregorianCalendar();
        if (!TextUtils.isEmpty(baseObject.getMeetTimezone())) {
            cal.setTimeZone(TimeZone.getTimeZone(baseObject.getMeetTimezone()));
        }
        cal.setTimeInMillis(baseObject.getScheduledStartTime());

        // Calendar.MONTH is zero-based, so March reads 2 and becomes 3. The fields are read in the
        // meet's time zone when one is set.
        DateTimeValueImpl startTime = new DateTimeValueImpl(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));

        // The new value is appended to any existing list. Example: an empty exdate becomes just
        // the new value; a list "A" becomes "A," followed by it.
        String exdate = baseObject.getExdate();
        String dates = TextUtils.isEmpty(exdate) ? startTime.toString() : exdate + "," + startTime.toString();

        MeetInfo meet = buildMeetInfo();
        meet.setExdate(dates);

        updateMeetInfo(meet);
    }

    /**
     * Saves by passing every MeetInfo field to createBinder, along with the base object and its
     * original board id. isOriginalMeet is evaluated once, before the request. Progress is hidden
     * on either outcome, but onMeetSaved is called only on success.
     */
    private void updateMeetInfo(MeetInfo meet) {
        final boolean isOriginalMeet = MeetUtils.isOriginalOccurrence(baseObject);

        if (view != null) {
            view.showProgress();
        }

        meetModel.createBinder(
                baseObject,
                baseObject.getMeetOriginalBoardId(),
                meet.getTopic(),
                meet.getStartTime().getTime(),
                meet.getEndTime().getTime(),
                meet.getTimezone(),
                meet.getAgenda(),
                meet.isRecordingEnabled(),
                meet.getRrule(),
                meet.getExdate(),
                false,
                false,
                meet.isHostVideoOn(),
                meet.isParticipantVideoOn(),
                meet.getReminderInterval(),
                meet.isMuteParticipantsUponEntry(),
                meet.isPrivate(),
                meet.isPasswordProtected(),
                meet.isWaitingRoomEnabled(),
                new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder result) {
                        if (isOriginalMeet) {
                            // This class's own 206 handler treats this payload as a close signal
                            // for a binder with the same id.
                            EventBus.getDefault().post(new ItemPayload(baseObject, 206));
                        }
                        if (view != null) {
                            view.hideProgress();
                            view.onMeetSaved();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG4, "updateMeetInfo errorCode{} message{}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Moves the series start to the next occurrence, or to MeetUtils.getNextDay when there is
     * none, and keeps the duration. Example: a 10:00–11:00 meet whose next occurrence starts 10:00
     * gets end 10:00 + (11:00 − 10:00) = 11:00 that day.
     */
    private void updateFromOriginal() {
        Date nextDate = MeetUtils.getNextOccurrence(baseObject);
        if (nextDate == null) {
            nextDate = MeetUtils.getNextDay(baseObject);
        }
        Date endDate = new Date(nextDate.getTime() + (baseObject.getScheduledEndTime() - baseObject.getScheduledStartTime()));

        MeetInfo meet = buildMeetInfo();
        meet.setStartTime(nextDate);
        meet.setEndTime(endDate);

        updateMeetInfo(meet);
    }

    /**
     * Type 212 sets the joined flag by whether the tagged list contains the base object, 206
     * closes the view for a same-id binder, and 107 shares a record. The payload then goes to the
     * superclass, except after an early return in case 107.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        switch (payload.getType()) {
            case 212: {
                List feedItems = (List) payload.getTag();
                if (view != null) {
                    view.setMeetJoined(feedItems.contains(baseObject));
                }
                break;
            }
            case 206:
                UserBinder binder = (UserBinder) payload.getTag();
                if (BinderUtil2.isSameBinderById(binder, baseObject)) {
                    if (view != null) {
                        view.onClose();
                    }
                }
                break;
            // Needs extras, a record_id and binderManager, and the record is looked up by id among
            // binderManager's records. Every early return here also skips the superclass call.
            case 107: {
                final UserBinder binder2 = (UserBinder) payload.getTag();

                final Bundle args = payload.getExtras();
                if (args == null) {
                    return;
                }

                // The folder stays null when the extras hold no BinderFolderVO.
                final BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                final BinderFolder fodler = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;

                String record_id = args.getString("record_id");
                if (record_id == null) return;

                if (binderManager == null) return;

                ResourceEntity record = null;
                List<ResourceEntity> records = binderManager.getRecords();
                for (ResourceEntity r : records) {
                    if (record_id.equals(r.getId())) {
                        record = r;
                        break;
                    }
                }

                if (record == null) {
                    return;
                }

                // If present, this attached resource is shared only after the record succeeds.
                // onFilesAdded fires once the last share finishes, and an error at either step
                // shows showError10 and stops the chain.
                final ResourceEntity attachedResource = record.getAttachedMeetChatResource();

                addFilesToBinder(record, binder2, fodler, args, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void arg) {
                        if (attachedResource != null) {
                            addFilesToBinder(attachedResource, binder2, fodler, args, new Callback<Void>() {
                                @Override
                                public void onCompleted(Void arg) {
                                    if (view != null) {
                                        view.hideProgress();
                                        view.onFilesAdded();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    if (view != null) {
                                        view.hideProgress();
                                        view.showError10(errorCode, message);
                                    }
                                }
                            });
                        } else {
                            if (view != null) {
                                view.hideProgress();
                                view.onFilesAdded();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                            view.showError10(errorCode, message);
                        }
                    }
                });
            }
            break;
        }
        super.onSubscribeEvent(payload);
    }

    /**
     * Runs the superclass handling first, then re-evaluates membership through refreshBinder.
     */
    @Override
    public void onBinderLoadSuccess(boolean online) {
        super.onBinderLoadSuccess(online);
        refreshBinder();
    }

    /**
     * Id 10 rewrites the series for this occurrence, 20 ends the series, and 30 calls
     * deleteNormalMeet; any other id does nothing.
     */
    public void onMenuAction(final int type) {
        if (type == 10) {
            updateMeetByType();
        } else if (type == 20) {
            updateRepeatEnd();
        } else if (type == 30) {
            deleteNormalMeet();
        }
    }

    /**
     * Returns a fresh empty list when binderManager is null, either before initWithFlow or after
     * cleanup.
     */
    @NonNull
    List<ResourceEntity> getMemberList() {
        if (binderManager != null) {
            return binderManager.getRecords();
        }
        return new ArrayList<>();
    }

    /**
     * Calls refreshBinder on the meet model; onMeetSaved follows on success and showError10 on
     * failure. Unlike the remove methods, it shows no progress.
     */
    public void deleteNormalMeet() {
        if (meetModel == null || baseObject == null) return;

        Log.i(TAG4, "deleteNormalMeet");

        meetModel.refreshBinder(baseObject, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                if (view != null) {
                    view.onMeetSaved();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showError10(errorCode, message);
                }
            }
        });
    }

    public void onProgress(int progress) {

    }

    /**
     * Nulling the models makes the guarded methods no-ops; methods that use a model without a null
     * check must not run after this.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (meetModel != null) {
            meetModel.cleanup();
            meetModel = null;
        }

        if (binderManager != null) {
            binderManager.cleanup();
            binderManager = null;
        }
    }

    /**
     * True when the session's chat manager is connected; otherwise binderManager's connection
     * state decides, so binderManager must be non-null in that case.
     */
    public boolean hasEditPermission() {

        boolean permission = SessionManager.getInstance().getChatManager().isConnected()?true:binderManager.isConnected();

        return permission;
    }

    /**
     * Errors are dropped, so earlier results stay on screen.
     */
    public void searchContacts(String key) {
        LiveMeetManager.getInstance().getMeetTelConf(key, new Callback<List<Choice>>() {
            @Override
            public void onCompleted(List<Choice> result) {
                if (view != null) {
                    view.showContactResults(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * memberId must be non-null. Nothing happens when binderManager is null or no record id
     * matches; otherwise updateRecord's first success string is shown as a file URL, and failure
     * shows the member error.
     */
    public void fetchMemberDetail(String memberId) {
        if (binderManager == null) {
            return;
        }
        
        ResourceEntity member = null;
        List<ResourceEntity> list = binderManager.getRecords();
        for (ResourceEntity m : list) {
            if (memberId.equals(m.getId())) {
                member=m;
                break;
            }
        }
        
        if(member==null) {
            return ;
        }

        binderManager.updateRecord(member, new EventListener2() {
            @Override
            public void onSuccess(String arg1, String arg2, String arg3) {
                if(view!=null)view.showFileUrl(arg1);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                if(view!=null)view.showMemberError();
            }
        });
    }
}
