/*
 * Presents one optional SignatureFile as a BinderFolder that can be passed through an Android
 * Parcel. When the file is present, id, objectId, times, name and sequence come from it. Without a
 * file, the folder is built from an id and lastSignedDate, and the other getters fall back to 0 or
 * an empty string. Writing to a Parcel and the Parcel constructor use the same order: file, id,
 * then lastSignedDate.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

class SignFolder(private val signatureFile: SignatureFile?) : BinderFolder(), Parcelable {

    private var lastSignedDate = 0L

    // signed time
    override fun getUpdatedTime(): Long = signatureFile?.updatedTime ?: lastSignedDate


    override fun getCreatedTime(): Long = signatureFile?.createdTime ?: 0

    override fun getName(): String = signatureFile?.name ?: ""

    override fun getSequence(): Long = signatureFile?.sequence ?: 0L

    override fun getParentFolder(): BinderFolder? = null

    override fun getFolderType(): Int = 30

    private val contentLazy = lazy {
        signatureFile?.workflowStep
    }

    /**
     * Builds a new list each call that holds the signature file alone, or is empty when there is
     * none.
     */
    override fun getFiles(): List<BinderFile> {
            val list = ArrayList<BinderFile>()
            signatureFile?.run {
                list.add(this)
            }
            return list
        }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the signature file, which may be absent, followed by id and lastSignedDate.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(signatureFile, flags)
        parcel.writeString(id)
        parcel.writeLong(lastSignedDate)
    }

    /**
     * Equality and hashCode depend only on the signature file, so two folders without a file are
     * equal even when their id or lastSignedDate differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignFolder) return false

        if (signatureFile != other.signatureFile) return false

        return true
    }

    override fun hashCode(): Int {
        return signatureFile?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SignFolder(file=${signatureFile})"
    }

    companion object CREATOR : Parcelable.Creator<SignFolder> {
        override fun createFromParcel(parcel: Parcel): SignFolder {
            return SignFolder(parcel)
        }

        override fun newArray(size: Int): Array<SignFolder?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The primary constructor's init runs first and sets id from the file. The id read from the
     * parcel then replaces it.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<SignatureFile>(SignatureFile::class.java.classLoader)
    ) {
        this.id = parcel.readString()
        this.lastSignedDate = parcel.readLong()
    }

    /**
     * init has already set id and objectId to null. This body assigns the given id and leaves
     * objectId null.
     */
    constructor(id: String, lastSignedDate: Long) : this(null) {
        this.id = id
        this.lastSignedDate = lastSignedDate
    }

    fun setLastSignedDate(lastSignedDate: Long) {
        this.lastSignedDate = lastSignedDate
    }

    init {
        this.id = signatureFile?.id
        this.objectId = signatureFile?.objectId
    }
}
