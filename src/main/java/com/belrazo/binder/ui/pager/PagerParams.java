package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;

public class PagerParams {
    private Binder2 binder;
    private BinderFolder folder;
    /**
     * May be a whole file rather than a page; the presenter replaces a file that has a first page
     * with that page.
     */
    private EntityBase item;
    private BinderTransaction transaction;
    private TaskEntity todo;
    private SignatureFile signatureFile;
    /**
     * The presenter reads this as its page filter: when true and an item is set, the reloaded list
     * keeps only the pages of the item's file.
     */
    private boolean reload;

    public Binder2 getBinder() {
        return binder;
    }

    public BinderFolder getFolder() {
        return folder;
    }

    public EntityBase getItem() {
        return item;
    }

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    public int getSortOrdering() {
        return sortOrdering;
    }

    public int getSortType() {
        return sortType;
    }

    public TaskEntity getTodo() {
        return todo;
    }

    public BinderTransaction getTransaction() {
        return transaction;
    }

    /**
     * Defaults to 0 when never set.
     */
    private int sortOrdering;
    /**
     * Stays -1 unless setSortType is called.
     */
    private int sortType = -1;

    public boolean isReload() {
        return reload;
    }

    public void setBinder(Binder2 binder) {
        this.binder = binder;
    }

    public void setReload(boolean reload){
        this.reload = reload;
    }

    public void setFolder(BinderFolder folder) {
        this.folder = folder;
    }

    public void setItem(EntityBase item) {
        this.item = item;
    }

    public void setSignatureFile(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
    }

    public void setSortOrdering(int sortOrdering) {
        this.sortOrdering = sortOrdering;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public void setTodo(TaskEntity todo) {
        this.todo = todo;
    }

    public void setTransaction(BinderTransaction transaction) {
        this.transaction = transaction;
    }
}
