/*
 * Declares callbacks for folder events. Implementers must supply onFolderChanged, onFoldersAdded
 * and onFoldersUpdated, and the other four default to doing nothing.
 */
package com.belrazo.binder.ui.common

import com.belrazo.binder.model.entity.BinderFolder

interface FolderListener {
    fun onFoldersLoaded(folders: List<BinderFolder>?) {}
    fun onFolderAdded(folder: BinderFolder?) {}
    fun onFolderChanged(folder: BinderFolder?)
    fun onFoldersAdded(folders: List<BinderFolder>?)
    fun onFoldersUpdated(folders: List<BinderFolder>?)
    fun onFoldersRemoved(folders: List<BinderFolder>?) {}
    fun onFileOrderUpdated(folder: BinderFolder?) {}
}
