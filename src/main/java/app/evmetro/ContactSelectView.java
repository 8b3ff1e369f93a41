/*
 * Presence view contract with a call for the empty state and a total-count setter.
 */
package app.evmetro;

import app.core.PresenceView;

public interface ContactSelectView extends PresenceView {

    void showEmpty();

    void setCount(int totalCount);
}
