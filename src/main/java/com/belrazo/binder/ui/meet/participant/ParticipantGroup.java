/*
 * Holds a titled list of roster participants along with a count that is passed in separately, not
 * derived from the list's size.
 */
package com.belrazo.binder.ui.meet.participant;

import app.binder.model.RosterParticipant;

import java.util.List;

public class ParticipantGroup {

    private int count;
    private String title;
    private List<RosterParticipant> items;

    public ParticipantGroup(int size, String title, List<RosterParticipant> items) {
        this.count = size;
        this.title = title;
        this.items = items;
    }

    public List<RosterParticipant> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
