/*
 * Wraps a roster participant as a user. When the participant has no user ID, the first name comes
 * from the participant's own name.
 */
package com.belrazo.mepsdk.data;

import android.text.TextUtils;

import com.belrazo.sdk.common.impl.UserImpl;

import app.binder.model.RosterParticipant;

/**
 * The implementation of User interface for SDK only.
 */
public class MEPParticipant extends UserImpl {
    private final RosterParticipant participant;

    public MEPParticipant(RosterParticipant participant) {
        super(participant);
        this.participant = participant;
    }

    @Override
    public String getFirstName() {
        // TextUtils.isEmpty is true for null as well as empty IDs, so both cases skip the
        // superclass value.
        if (TextUtils.isEmpty(participant.getUserId())) {
            return participant.getName();
        }

        return super.getFirstName();
    }
}
