package com.belrazo.binder.model.entity;

/**
 * A page of a binder file, addressed by the board id (object id) and the page id.
 */
public class BinderPage extends PageEntity {
}
