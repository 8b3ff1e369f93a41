/*
 * Contract for a presenter bound to a MeetEditView and a UserBinder. It takes meet details with
 * contact, selection and member lists, answers questions about edit, repeat and recurrence state,
 * and handles menu actions, validation and deletion.
 */
package app.meet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import app.binder.model.BoardUser;

import java.util.List;

public interface MeetEditPresenter extends Presenter<MeetEditView,UserBinder> {

    void showMeetDetail(MeetInfo meet,List<ContactInfo> contacts,List<ContactInfo> selected,List<BoardUser> selectedMember,int type);

    boolean isEditable();

    boolean isRepeatable();

    void onMenuAction(int id);

    int getMeetType();

    void setContacts(List<ContactInfo> items);

    List<BoardUser> getMembers();

    boolean isRecurring();

    String getTimeText();

    boolean isFirstMeet();

    /**
     * Converts board users into the ContactInfo form that showMeetDetail and updateMeetDetail
     * take.
     */
    List<ContactInfo> toContactInfos(List<BoardUser> values);

    void updateMeetDetail(MeetInfo meet,List<ContactInfo> contacts,List<ContactInfo> selected,List<BoardUser> selectedMembers);

    boolean isValid(MeetInfo meet);

    void deleteMeet();
}
