package conversation;

import android.os.Bundle;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * A picker reports its result through the one listener set with setContactPickerListener.
 */
public interface ContactPicker {
    void setContactPickerListener(ContactPickerListener listener);

    interface ContactPickerListener {
        void onContactsPicked(List<ContactInfo> contactInfos, List<Object> objects,int actionId, Bundle bundle);
    }
}
