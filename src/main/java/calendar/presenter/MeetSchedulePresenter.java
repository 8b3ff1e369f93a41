/*
 * Presenter contract for the meeting scheduling screen, bound to a MeetScheduleView with a Long
 * start time as its data. It covers permission checks, presence lookup for chosen contacts and the
 * scheduling call itself.
 */
package calendar.presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import app.binder.model.BoardUser;

import java.util.List;

public interface MeetSchedulePresenter extends Presenter<MeetScheduleView, Long> {

    boolean canSchedule();

    boolean canScheduleWithBinder();

    void queryPresence(List<ContactInfo> contacts);

    void schedule(MeetInfo meetInfo, List<ContactInfo> contacts, UserBinder selectedBinder, List<BoardUser> members);

    boolean isPermitted();

}
