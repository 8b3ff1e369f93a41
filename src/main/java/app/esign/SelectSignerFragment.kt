/*
 * Lets the user pick a signer for each signature request of a file, then sends the requests.
 * onCreate reads the binder and file ids from the arguments and builds a SignatureFile and Binder2
 * from them, and onViewCreated hands that file's signees to a SignerListAdapter and attaches the
 * presenter. Tapping a signee opens an assignee picker, and its result assigns a user to that
 * signee after permission or confirmation checks. The Next menu item checks the signees and calls
 * presenter.requestSignatures. The ESignView callbacks then either copy the outcome into the
 * activity-scoped SignatureViewModel and push NewESignFragment, or show a retry dialog.
 */
package app.esign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.model.BoardUser
import app.callback.Callback
import app.deeplink.DateTimeUtil
import app.selectmembers.SelectAssigneeFragment
import app.util.BinderActionUtil
import app.board.helpers.CollectionUtils
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.SignatureRequest
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.ContactInfo
import com.belrazo.mepsdk.R
import org.parceler.Parcels
import core.AppContext

class SelectSignerFragment :
    PresenterFragment<SelectSignersPresenter>(),
    SignerListAdapter.ActionListener2,
    ESignView,
    BaseActivity2.BackPressInterceptor {

    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * constructed, which the Activity Result API requires before the fragment starts. Every picker
     * result goes to handleSignerResult.
     */
    private val launcher: ActivityResultLauncher<Intent> = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleSignerResult(result)
    }

    lateinit var mRecyclerView: RecyclerView
    lateinit var mAdapter: SignerListAdapter
    lateinit var mOrgBinderId: String
    lateinit var mDstBinderId: String
    lateinit var mSignatureFileId: String
    lateinit var mSignatureFile: SignatureFile
    lateinit var mDstBinder: Binder2
    lateinit var mNext: MenuItem
    lateinit var mESignViewModel: SignatureViewModel

    /**
     * Takes the first contact's user from the "contacts" extra, or null when the list is missing
     * or empty. Standard binders and null users skip the permission check. For other binders,
     * checkAssignPermission runs first. On error, code 3000 shows the no-connection dialog and any
     * other code shows the generic failure dialog.
     */
    private fun handleSignerResult(result: ActivityResult?) {
        if (result == null || result.resultCode != Activity.RESULT_OK || result.data == null) return
        val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
        val user = result.data
            ?.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
            ?.let { if (it.isEmpty()) null else CollectionUtils.first(it).userObject }
        if (mDstBinder.isStandardType || user == null) {
            applySignerSelection(user, result, isBoardMember, isTeamBoardMember)
        } else {
            BinderActionUtil.checkAssignPermission(
                requireActivity(),
                user,
                object : Callback<Boolean> {
                    override fun onCompleted(response: Boolean) {
                        applySignerSelection(user, result, isBoardMember, isTeamBoardMember)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        setSignButtonEnabled(errorCode == 3000)
                    }
                })
        }
    }

    /**
     * There are three cases. If the user already signs some signee, it is assigned at once. If the
     * user is not a board member, assignment waits for the add-to-conversation dialog's callback.
     * If the user is a board member, a team-member notice may be shown first and then the user is
     * assigned. In every case, assignment needs the "signer_id" extra from the result, and a
     * missing extra assigns nothing.
     */
    private fun applySignerSelection(
        user: UserBase?,
        result: ActivityResult,
        isBoardMember: Boolean,
        isTeamBoardMember: Boolean
    ) {
        user ?: return
        if (mAdapter.signees.any { it.signer != null && it.signer!!.userId == user?.userId }) {
            result.data?.getStringExtra("signer_id")?.let { mAdapter.assignMember(it, user!!) }
        } else if (!isBoardMember) {
            UiUtils.showAddToConversationDialog(requireContext()) { _, _ ->
                result.data?.getStringExtra("signer_id")
                    ?.let { mAdapter.assignMember(it, user!!) }
            }
        } else {
            if (isTeamBoardMember) {
                UiUtils.showTeamMemberAddedDialog(requireContext())
            }
            result.data?.getStringExtra("signer_id")
                ?.let { mAdapter.assignMember(it, user!!) }
        }
    }


    /**
     * Shown from the Next action when at least one signee has neither a signer nor a local
     * submission.
     */
    private fun showSelectSignersHint() {
        ColoredAlertDialogBuilder(context!!)
            .setTitle(AppContext.getString(R.string.Select_signers))
            .setMessage(AppContext.getString(R.string.To_continue_select_a_signer_for_all_roles_and_disable_any_you_dont_need))
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * Relies on onCreate having already set mDstBinder and mSignatureFile. Without that, these
     * lateinit reads would throw UninitializedPropertyAccessException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view.findViewById(R.id.select_signer_recycler)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = SignerListAdapter()
        mRecyclerView.adapter = mAdapter
        mAdapter.mActionListener = this
        mAdapter.binder = mDstBinder
        // Order numbers are shown only for files signed in sequence.
        mAdapter.numbersVisible = mSignatureFile.isSignedByOrder
        mAdapter.addSignees(mSignatureFile.signees)
        presenter.attachView(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_signer_content_library, container, false)
    }

    /**
     * mESignViewModel is scoped to the activity, so other fragments of that activity, such as
     * NewESignFragment, see the same instance. Missing arguments leave each id as an empty string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val arguments = this.arguments
        mESignViewModel = ViewModelProvider(requireActivity()).get(SignatureViewModel::class.java)
        presenter = SelectSignersPresenter()
        presenter.setData(null)
        mOrgBinderId = arguments?.getString("extra_args_content_library_orginal_binder_id", "") ?: ""
        mDstBinderId = arguments?.getString("extra_args_content_library_dst_binder_id", "") ?: ""
        mESignViewModel.templateId = mDstBinderId
        mSignatureFileId = arguments?.getString("extra_args_content_library_esign_file_id", "") ?: ""
        // The file and binder here are built only from ids. Their other fields, such as signees
        // and name, are whatever these constructors leave.
        mSignatureFile = SignatureFile()
        mSignatureFile.setObjectId(mOrgBinderId)
        mSignatureFile.setId(mSignatureFileId)
        mDstBinder = Binder2(mDstBinderId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first stops the host's items from showing next to this fragment's menu.
        menu.clear()
        inflater.inflate(R.menu.menu_content_library_sent, menu)
        this.mNext = menu.findItem(R.id.menu_content_library_esign_next)
        // This is the first point where mNext is set. updateNextButton must not run before this,
        // or the lateinit read throws.
        updateNextButton(true)
    }

    /**
     * Only request code 142 with RESULT_OK is handled. It unwraps a Parceler-wrapped
     * BinderMemberVO and assigns it to the signee named by "signer_id".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode != 142) return
        val member: BinderMemberVO = Parcels.unwrap(intent?.getParcelableExtra<Parcelable>("BinderMemberVO"))
        intent?.getStringExtra("signer_id")?.let { signeeId ->
            val boardUser: BoardUser = member.toBinderMember()
            mAdapter.assignMember(signeeId, boardUser)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.cleanup()
    }

    /**
     * Returns true for an empty list.
     */
    private fun allSignersSigned(signees: List<SignatureRequest>): Boolean {
        return signees.all { it.isLocallySubmitted }
    }

    /**
     * A signee counts as done if it has a signer or is already locally submitted. An empty list
     * returns true.
     */
    private fun allSignersAssigned(signees: List<SignatureRequest>): Boolean {
        return signees.all {
            it.isLocallySubmitted || it.signer != null
        }
    }

    /**
     * Both the enabled state and the title color change. The color comes from the theme attribute,
     * with 0 as the fallback when the attribute is missing.
     */
    private fun updateNextButton(enabled: Boolean) {
        val nextText = SpannableString(AppContext.getString(R.string.Next)).apply {
            val colorAttr = if (enabled) R.attr.colorPrimary else R.attr.colorOnDisabled
            setSpan(
                ForegroundColorSpan(MaterialColors.getColor(this@SelectSignerFragment.requireContext(), colorAttr, 0)),
                0,
                this.length,
                0
            )
        }
        mNext.setEnabled(enabled)
        mNext.setTitle(nextText)
    }

    /**
     * When not all are signed, Next is enabled unless every signee is locally submitted. For
     * example, three submitted signees disable it, while two submitted and one open enable it.
     */
    override fun onSignerEnabledChanged(allSigned: Boolean) {
        if (allSigned) {
            updateNextButton(true)
            return
        }
        updateNextButton(!this.allSignersSigned(mAdapter.signees))
    }

    /**
     * The checks run in order: first unassigned signees, then all submitted, and only then a
     * request. With an empty signee list both checks pass, so Next is just disabled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_content_library_esign_next) {
            val signees = mAdapter.signees
            if (!this.allSignersAssigned(signees)) {
                this.showSelectSignersHint()
            } else if (this.allSignersSigned(signees)) {
                updateNextButton(false)
            } else {
                // The "shared" flag from the view model decides how the presenter sends these
                // requests.
                this.presenter.requestSignatures(
                    this.mOrgBinderId,
                    this.mDstBinderId,
                    this.mSignatureFileId,
                    signees,
                    this.mSignatureFile.name,
                    mESignViewModel.isSharedSignature
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * "signer_id" goes both on this intent and inside the fragment args, so the returned result
     * can name the signee to update.
     */
    override fun onSigneeClicked(signer: SignatureRequest) {
        val intent = createSignerIntent(signer).apply {
            putExtra("signer_id", signer.id)
        }
        launcher.launch(intent)
    }

    private fun createSignerIntent(signer: SignatureRequest): Intent {
        val binder = this.mDstBinder
        return Intent(this.hostActivity, MXStackActivity::class.java).apply {
            putExtra(
                "primary_fragment_clazz",
                SelectAssigneeFragment::class.java.name
            )
            // The current signer's user id is passed as the current assignee. It is null when the
            // signee has no signer yet.
            val args = Bundle().apply {
                putInt("invite_type", 28)
                putBoolean("is_create_edit", true)
                putString("current_assignee_user_id", signer.signer?.userId)
                putParcelable(
                    "BinderObjectVO",
                    Parcels.wrap(
                        BinderObjectVO.from(
                            binder
                        )
                    )
                )
                putString("signer_id", signer.id)
            }
            putExtra("primary_fragment_args", args)
        }
    }

    /**
     * Finishes the host activity, closing this whole flow.
     */
    override fun showSignaturePad() {
        hostActivity?.finish()
    }

    /**
     * A null file does nothing. Otherwise the file and this fragment's ids are stored in the
     * shared view model before NewESignFragment is pushed, so that fragment can read them.
     */
    override fun showSignature(file: SignatureFile?) {
        file ?: return
        // Update ViewModel
        mESignViewModel.signatureFile = file
        mESignViewModel.pendingNote = mSignatureFileId
        mESignViewModel.pendingTitle = mOrgBinderId
        mESignViewModel.binderId = mDstBinderId

        if (mESignViewModel.shouldPromptSave) {
            // Clearing the flag first means the draft is filled from the file only once per
            // prompt.
            mESignViewModel.shouldPromptSave = false
            mESignViewModel.draft.apply {
                name = file.name
                description = file.description
                // A dueDate of 0 leaves the draft's date unchanged.
                if (file.dueDate != 0L) {
                    dueDate = if (mESignViewModel.isExistingBinder || mESignViewModel.isSharedSignature) {
                        file.dueDate
                    } else {
                        // Here file.dueDate is treated as an offset from now. For example,
                        // 86,400,000 ms passes the current time plus one day to getDayStartMillis.
                        DateTimeUtil.getDayStartMillis(System.currentTimeMillis() + file.dueDate)
                    }
                }
            }
        }

        // Navigate to FragmentA
        val fragmentA = NewESignFragment.newInstance(mDstBinderId)
        // The new fragment is added on top and the transaction goes on the back stack, so popping
        // it returns to this fragment.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragmentA, "new_Esign")
            .addToBackStack(null)
            .commit()
    }


    /**
     * enabledRetry picks between a no-connection dialog and a generic failure dialog. Retry
     * re-sends the adapter's current signees with the same ids and name.
     */
    override fun setSignButtonEnabled(enabledRetry: Boolean) {
        val title = if (enabledRetry) AppContext.getString(R.string.No_Internet_Connection) else AppContext.getString(R.string.Something_went_wrong)
        val message = if (enabledRetry) AppContext.getString(R.string.Please_try_again_once_you_have_a_network_connection) else AppContext.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
        ColoredAlertDialogBuilder(this.context!!)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.Dismiss, null)
            .setPositiveButton(
                R.string.Retry
            ) { _: DialogInterface?, _: Int ->
                presenter.requestSignatures(
                    mOrgBinderId,
                    mDstBinderId,
                    mSignatureFileId,
                    mAdapter.signees,
                    mSignatureFile.name,
                    mESignViewModel.isSharedSignature
                )
            }.show()
    }

    companion object Factory {
        /**
         * Copies the given bundle into a new one, so later changes to the caller's bundle do not
         * reach the fragment.
         */
        fun newInstance(arg: Bundle): SelectSignerFragment {
            val fragment = SelectSignerFragment()
            val args = Bundle()
            args.putAll(arg)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns true for every back press sent to this fragment.
     */
    override fun handleBackPress(): Boolean {
        return true
    }
}
