package lf

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belrazo.mepsdk.R

/** Shows the waiting state while the host lets the user into the meet (extras "join_meeting_data" and "meet"). */
class WaitingRoomFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_waiting_room, container, false)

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
