/*
 * Represents a person known only by org id, first name and optional email and custom fields, for
 * places that take a UserBase but have no server record. Each identity getter returns a
 * constructor value or a fixed constant, and loadPicture answers its listener at once without a
 * request.
 */
package com.belrazo.binder.model.entity;

import java.util.UUID;

public class EmailUser extends UserBase {
    private final String orgId;
    private final String firstName;
    private final String email;
    private final String customField1;
    private final String customField2;

    public EmailUser(String orgId, String firstName) {
        // The shorter constructors chain to the full one, filling a missing email and custom
        // fields with empty strings.
        this(orgId, firstName, "");
    }

    public EmailUser(String orgId, String firstName, String email) {
        this(orgId, firstName, email, "", "");
    }

    public EmailUser(String orgId, String firstName, String email, String customField1, String customField2) {
        this.orgId = orgId;
        this.firstName = firstName;
        this.email = email;
        this.customField1 = customField1;
        this.customField2 = customField2;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getPicture() {
        return null;
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        // The first name doubles as the unique id, so two such users with the same first name
        // share it.
        return firstName;
    }

    @Override
    public boolean isMyself() {
        return false;
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public void loadPicture(PropertyListener listener) {
        if (listener != null) {
            // completes at once without making a request
            listener.onComplete(UUID.randomUUID().toString(), null);
        }
    }

}
