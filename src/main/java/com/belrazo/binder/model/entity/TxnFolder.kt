/*
 * Wraps a BinderTransaction as a BinderFolder that can be passed through a Parcel. Id, objectId,
 * name, sequence and created time come straight from the transaction. The updated time and the
 * file list are gathered from the transaction's references. Only the transaction is written to the
 * Parcel, and equality and hashCode rest on it alone.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

class TxnFolder(private val txn: BinderTransaction) : BinderFolder(), Parcelable {

    init {
        id = txn.id
        objectId = txn.objectId
    }

    /**
     * Takes the newest updatedTime among the references. For example, references at 100 and 250
     * give 250. With no references it uses the transaction's own updatedTime.
     */
    override fun getUpdatedTime(): Long {
            val references = txn.transactionReferences
            return if (references.isEmpty()) txn.updatedTime else references.maxOf { it.updatedTime }
        }


    override fun getCreatedTime(): Long = txn.createdTime

    override fun getName(): String = txn.title

    override fun getSequence(): Long = txn.sequence

    override fun getParentFolder(): BinderFolder? = null

    override fun getFolderType(): Int = 20

    /**
     * Keeps reference order and only the entities that are BinderFile, dropping every other kind.
     */
    override fun getFiles(): List<BinderFile> {
            val list = ArrayList<BinderFile>()

            txn.transactionReferences.forEach { list.addAll(it.references.filterIsInstance<BinderFile>()) }

            return list
        }

    /**
     * Returns the parentFolder of the first BinderFile found across all references, or null if
     * there is none. The overridden getParentFolder always returns null.
     */
    fun getParentFolder2(): BinderFolder? {
        txn.transactionReferences.forEach { ref ->
            ref.references.forEach { entity ->
                if (entity is BinderFile) {
                    return entity.parentFolder
                }
            }
        }
        return null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TxnFolder) return false

        if (txn != other.txn) return false

        return true
    }

    override fun hashCode(): Int {
        return txn.hashCode()
    }

    override fun toString(): String {
        return "TxnFolder(txn=${txn})"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(txn, flags)
    }

    companion object CREATOR : Parcelable.Creator<TxnFolder> {
        override fun createFromParcel(parcel: Parcel): TxnFolder {
            return TxnFolder(parcel)
        }

        override fun newArray(size: Int): Array<TxnFolder?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The !! throws a NullPointerException when the parcel yields a null transaction.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<BinderTransaction>(BinderTransaction::class.java.classLoader)!!)
}
