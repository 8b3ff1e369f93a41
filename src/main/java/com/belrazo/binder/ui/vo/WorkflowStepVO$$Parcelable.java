/*
 * Packs a WorkflowStepVO into an Android Parcel and back, tracking instances with a Parceler
 * IdentityCollection so each distinct object is written in full only once per collection.
 * writeToParcel and CREATOR.createFromParcel each begin with a new collection and call the static
 * write and read. The stream holds an int key and, for a first occurrence, itemId followed by
 * objectId; read must take them in that same order or the two ids would land in the wrong fields.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class WorkflowStepVO$$Parcelable
    implements Parcelable, ParcelWrapper<WorkflowStepVO>
{

    /**
     * The workflow step being wrapped, handed back as is by getParcel.
     */
    private WorkflowStepVO workflowStepVO$$0;
    public static final Parcelable.Creator<WorkflowStepVO$$Parcelable> CREATOR = new Parcelable.Creator<WorkflowStepVO$$Parcelable>()
    {

        @Override
        public WorkflowStepVO$$Parcelable createFromParcel(Parcel parcel)
        {
            return new WorkflowStepVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public WorkflowStepVO$$Parcelable[] newArray(int i)
        {
            return new WorkflowStepVO$$Parcelable[i];
        }
    };

    @Override
    public WorkflowStepVO getParcel()
    {
        return workflowStepVO$$0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        write(workflowStepVO$$0, parcel, i, new IdentityCollection());
    }

    public static void write(WorkflowStepVO workflowstepvo, Parcel parcel, int i, IdentityCollection identitycollection)
    {
        // -1 marks an instance not yet in this collection; a known instance is written only as its
        // key, so reading it yields the object already rebuilt.
        int j = identitycollection.getKey(workflowstepvo);
        if(j != -1)
        {
            parcel.writeInt(j);
        } else
        {
            // put assigns and returns the key, which is written first so read can register the
            // object under it before the fields.
            parcel.writeInt(identitycollection.put(workflowstepvo));
            parcel.writeString(workflowstepvo.getItemId());
            parcel.writeString(workflowstepvo.getObjectId());
        }
    }

    public WorkflowStepVO$$Parcelable(WorkflowStepVO workflowstepvo)
    {
        workflowStepVO$$0 = workflowstepvo;
    }

    public static WorkflowStepVO read(Parcel parcel, IdentityCollection identitycollection)
    {
        int i = parcel.readInt();
        // Finding the key means the object was already read from this stream; returning it keeps
        // one shared instance rather than two copies.
        if(identitycollection.containsKey(i))
        {
            if(identitycollection.isReserved(i))
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            return (WorkflowStepVO)identitycollection.get(i);
        }
        // The object is placed in a reserved slot before its strings are read and afterwards
        // stored under the parcel key, which is the key later references carry.
        int j = identitycollection.reserve();
        WorkflowStepVO workflowstepvo = new WorkflowStepVO();
        identitycollection.put(j, workflowstepvo);
        workflowstepvo.setItemId(parcel.readString());
        workflowstepvo.setObjectId(parcel.readString());
        identitycollection.put(i, workflowstepvo);
        return workflowstepvo;
    }

}
