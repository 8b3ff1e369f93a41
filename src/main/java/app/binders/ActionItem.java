/*
 * A plain holder that pairs a user binder with a participant relation. Both fields start null and
 * are read and written only through the getters and setters, which do no checks.
 */
package app.binders;

import com.belrazo.binder.model.entity.UserBinder;

import app.binder.model.UserRelation;

/**
 * this class is used for displaying action items
 */

public class ActionItem {

    private UserBinder binder;
    private UserRelation participant;

    public UserRelation getParticipant() {
        return participant;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setParticipant(UserRelation participant) {
        this.participant = participant;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }
}
