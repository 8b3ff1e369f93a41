/*
 * Hosts a files screen for one binder. onCreate rebuilds the binder from its parcelled arguments
 * and builds the presenter. onViewCreated then places a FilesFragment child in the container and
 * attaches the presenter. The child receives the same arguments, and binder actions from the base
 * class are forwarded to it.
 */
package app.fileinfo

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.addfile.BinderFragment2
import com.belrazo.binder.ui.files.FilesFragment
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import org.parceler.Parcels

class WorkflowFilesFragment : BinderFragment2<WorkflowFilesPresenter>() {

    private var filesFragment: FilesFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no Bundle was set; the "UserBinderVO" entry is unwrapped with
        // Parceler and converted into the inherited mUserBinder.
        val userBinderVO = requireArguments().getParcelable<Parcelable>("UserBinderVO")
        mUserBinder = Parcels.unwrap<UserBinderVO>(userBinderVO).toUserBinder()
        presenter = WorkflowFilesPresenter().apply {
            setupBinder(mUserBinder)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fm = childFragmentManager
        // Only a fresh creation adds the child; after recreation the child fragment manager
        // restores it, so it is looked up instead of being added a second time.
        if (savedInstanceState == null) {
            filesFragment = FilesFragment.newInstance()
            filesFragment?.arguments = arguments
            filesFragment?.let {
                fm.beginTransaction().add(R.id.fragment_container, it).commit()
                // Runs the add at once so the child is attached before the presenter is attached
                // below.
                fm.executePendingTransactions()
            }
        } else {
            filesFragment = fm.findFragmentById(R.id.fragment_container) as? FilesFragment
        }
        presenter.attachView(this)
    }

    companion object {
        fun newInstance(): WorkflowFilesFragment {
            val f = WorkflowFilesFragment()
            val args = Bundle()
            f.arguments = args
            return f
        }
    }

    override fun startBinderAction() {
        filesFragment?.showCreateFolderDialog()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_work_flow_files, container, false)
    }
}
