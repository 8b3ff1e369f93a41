/*
 * Single-method contract for keyword contact search, with results delivered through a Callback.
 */
package app.callback;

import app.binder.model.BinderEntity;

import java.util.List;

/**
 * Queries contacts
 */
public interface ContactsQuery {
    void queryContacts(String keyword, Callback<List<BinderEntity>> callback);
}
