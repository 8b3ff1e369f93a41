package com.belrazo.binder.model.entity;

/**
 * A folder of a binder's files, addressed by the board id (object id) and the folder id.
 */
public class Folder2 extends BinderFolder {
}
