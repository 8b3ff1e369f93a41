/*
 * Shows a template's workflow in preview mode. The template binder is parcelled into the fragment
 * arguments at creation and unwrapped whenever it is needed. Each step's data is marked as a
 * preview and given the template's role labels.
 */
package app.flow

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.binder.model.WorkflowStep
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.vo.UserBinderVO
import conversation.WorkflowFragment
import org.parceler.Parcels

class WorkflowPreviewFragment : WorkflowFragment() {
    companion object {
        fun newInstance(template: UserBinder?): Fragment {
            val fragment = WorkflowPreviewFragment()
            // With a null template no arguments are set, so binderArgument later returns null.
            template?.let {
                val bundle = Bundle()
                val boardVO = UserBinderVO().apply {
                    copyFrom(template)
                }
                bundle.putParcelable("UserBinderVO", Parcels.wrap(boardVO))
                fragment.arguments = bundle
            }
            return fragment
        }
    }


    /**
     * Unwraps and converts again on every access, so each prepareStepData call builds a fresh
     * UserBinder.
     */
    private val binderArgument: UserBinder?
        get() {
            val boardVO: UserBinderVO? =
                Parcels.unwrap(arguments?.getParcelable("UserBinderVO"))
            return boardVO?.toUserBinder()
        }

    override fun onFlowChanged() {}
    override fun prepareStepData(step: WorkflowStep, data: Bundle?) {
        data?.putInt("workflow_preview_type", 100)
        val roles = binderArgument?.workflow?.getRoles()
        roles?.let {
            data?.putParcelable(
                "workflow_role_labels", Parcels.wrap(roles)
            )
        }
    }

    override fun showError(code: Int, message: String) {
        // Only 403 and 404 show the deleted-template alert, and all other codes are ignored.
        if (code == 403 || code == 404) {
            showTemplateDeletedAlert()
        }
    }

}
