/*
 * Wraps a call category as an SDK Category. Its sequence, name and default flag are copied into
 * final fields at construction, so the getters return those values without reading the wrapped
 * object again.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.sdk.chat.model.Category;

import app.binder.model.CallCategory;

public class CategoryImpl implements Category {

    private final CallCategory userCategory;
    private final String id;
    private final String name;
    private final boolean defaultFlag;

    public CategoryImpl(CallCategory category) {
        this.userCategory = category;
        // The id is the sequence in text form; for example, sequence 12 gives "12".
        this.id = String.valueOf(category.getSequence());
        this.name = category.getName();
        this.defaultFlag = category.isDefaultCategory();

    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Hands the wrapped category back to the repository for its rename and delete calls.
     */
    public CallCategory getUserCategory() {
        return userCategory;
    }

    @Override
    public boolean isDefault() {
        return defaultFlag;
    }

    @Override
    public String toString() {
        return "Category{" +
                "mId='" + id + '\'' +
                ", mName='" + name + '\'' +
                ", mIsDefault'" + defaultFlag + '\'' +
                '}';
    }
}
