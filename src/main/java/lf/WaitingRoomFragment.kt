package lf

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binder.client.ApprovalStatus
import app.binder.model.RosterParticipant
import app.callback.BinderApi2
import app.callback.Callback
import app.meet.joinmeeting.MeetingLinkUtils
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.meeting.JoinMeetingData
import com.belrazo.sdk.common.impl.InteractorFactory
import meet.join.MeetJoiner

/** Shows the waiting state while the host lets the user into the meet (extras "join_meeting_data" and "meet"). */
class WaitingRoomFragment : Fragment() {

    private val binderApi: BinderApi2 = InteractorFactory.getInstance().makeBinderInteractor()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_waiting_room, container, false)

    /** Watches the meet's waiting list: once the host admits this user, the meet is joined. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val meet = arguments?.getParcelable<UserBinder>("meet") ?: return
        binderApi.addSyncListener(object : BinderApi2.PageListener {
            override fun onPagesAdded(pages: List<RosterParticipant>) {}
            override fun onPagesUpdated(pages: List<RosterParticipant>) = joinIfAdmitted(meet, pages)
            override fun onPagesRemoved(pages: List<RosterParticipant>) {}
        })
        binderApi.fetchPages(meet.memberInfo.objectId, object : Callback<List<RosterParticipant>> {
            override fun onCompleted(result: List<RosterParticipant>) = joinIfAdmitted(meet, result)
            override fun onError(error: Int, errorMsg: String?) {}
        })
    }

    private fun joinIfAdmitted(meet: UserBinder, users: List<RosterParticipant>) {
        val me = MeetingLinkUtils.findMyself(users) ?: return
        if (me.waitingUserStatus == ApprovalStatus.approved && isAdded) {
            val guest = arguments?.getParcelable<JoinMeetingData>("join_meeting_data")
            // a guest (no account linked) joins by the name and email it waited under
            if (MepClient.isLinked() || guest == null) MeetJoiner(requireActivity(), meet).startOrJoinCall()
            else MepClient.joinMeetAnonymously(guest.sessionCode, guest.userName, guest.email, null, null)
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        binderApi.cleanup()
        super.onDestroyView()
    }

    /** Back leaves the waiting room. */
    fun handleBackPressed() {
        requireActivity().finish()
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): WaitingRoomFragment {
            val fragment = WaitingRoomFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
