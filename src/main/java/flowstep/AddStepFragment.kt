package flowstep

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepsdk.R

/**
 * Lets the user pick the kind of the new workflow step; the choice goes to the activity's
 * [ActionTypeViewModel], which enables Next.
 */
class AddStepFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_step, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(requireActivity())[ActionTypeViewModel::class.java]
        val rows = mapOf(
            R.id.tv_step_type_approval to 40,
            R.id.tv_step_type_acknowledgement to 41,
            R.id.tv_step_type_file_request to 30,
            R.id.tv_step_type_esign to 50,
            R.id.tv_step_type_todo to 60
        )
        val labels = mapOf(
            40 to R.string.Approval,
            41 to R.string.Acknowledgement,
            30 to R.string.File_Request,
            50 to R.string.E_Sign,
            60 to R.string.To_Do
        )
        for ((id, type) in rows) {
            val row = view.findViewById<TextView>(id)
            row.setText(labels.getValue(type))
            row.setOnClickListener { viewModel.actionType.value = type }
        }
        // The picked row shows as selected.
        viewModel.actionType.observe(viewLifecycleOwner) { picked ->
            for ((id, type) in rows) {
                view.findViewById<TextView>(id).isSelected = type == picked
            }
        }
    }

    companion object {
        fun newInstance(): AddStepFragment = AddStepFragment()
    }
}
