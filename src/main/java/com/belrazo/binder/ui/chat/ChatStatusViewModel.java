/*
 * Holds one process-wide chat status model in a static instance, keyed by a Binder2's board id.
 * getInstance either creates it or switches it to a different board, which resets the status
 * LiveData to 0 and the reference count. acquire and onCleared count users, and the instance is
 * dropped only when the count reaches zero. getStatus derives a status code from the binder. The
 * LiveData value is written and observed by MessageStatusView, and the sending flag is set through
 * setSending.
 */
package com.belrazo.binder.ui.chat;

import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.board.BinderCache;
import app.binder.model.BoardUser;
import app.util.BinderUtil2;

import com.belrazo.binder.model.entity.Binder2;

public class ChatStatusViewModel extends ViewModel {

    private Binder2 entity = null;
    private static ChatStatusViewModel sInstance;
    private MutableLiveData<Integer> statusLiveData;
    private ObservableBoolean sending = new ObservableBoolean();
    private int refCount = 0;

    private ChatStatusViewModel(Binder2 en) {
        setEntity(en);
    }

    /**
     * Synchronized so concurrent callers get one shared instance. Passing the same board id keeps
     * the existing status and count, while a different board or a null binder goes through
     * setEntity.
     */
    public synchronized static ChatStatusViewModel getInstance(Binder2 en) {
        if (sInstance == null) {
            sInstance = new ChatStatusViewModel(en);
        } else if (!sInstance.isSameEntity(en)) {
            sInstance.setEntity(en);
        }
        return sInstance;
    }

    private void setEntity(Binder2 en) {
        this.entity = en;
        if (statusLiveData == null) {
            statusLiveData = new MutableLiveData<>();
        }
        // MutableLiveData.setValue must run on the main thread, so getInstance has to be called
        // there.
        statusLiveData.setValue(0);
        refCount = 0;
    }

    private boolean isSameEntity(Binder2 en) {
        return en != null && entity != null && TextUtils.equals(en.getBoardId(), entity.getBoardId());
    }

    /**
     * Returns -1 when no binder or owner member is known.
     */
    public int getStatus() {
        // A null entity covers both a fresh switch to a null binder and the state after the last
        // onCleared.
        if (entity == null) {
            return -1;
        } else if (BinderUtil2.isVideoChatEnabled(entity)) {
            BoardUser user = BinderCache.findOwnerMember(entity);
            if (user != null) {
                // With video chat enabled only the owner's status matters: 10 passes through
                // unchanged and any other value collapses to 0.
                if (user.getStatus2() == 10) {
                    return 10;
                }
                return 0;
            }
            return -1;
        }
        // Without video chat, the code comes straight from the channel status.
        return BinderUtil2.getChannelStatus(entity);
    }

    public long getLastSentTime() {
        if (entity != null) {
            return BinderUtil2.getClientLastUpdateTime(entity);
        }
        return 0;
    }

    public MutableLiveData<Integer> getStatusLiveData() {
        if (statusLiveData == null) {
            statusLiveData = new MutableLiveData<>();
        }
        return statusLiveData;
    }

    @Override
    public void onCleared() {
        // Balanced against acquire. For example, two acquires followed by two clears keep the
        // instance after the first clear and reset it after the second. The clamp keeps an extra
        // clear from pushing the count below zero.
        refCount--;
        if (refCount <= 0) {
            refCount = 0;
            entity = null;
            sInstance = null;
        }
    }

    public boolean isSending() {
        return sending.get();
    }

    public void setSending(boolean value) {
        this.sending.set(value);
    }

    public void acquire() {
        refCount++;
    }

}
