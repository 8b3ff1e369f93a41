/*
 * Shows a confirmation screen for deleting the user's account in the current group, then starts
 * the deletion. Three note switches control the delete button, which is enabled only while all
 * three are checked. Pressing it sends the email, phone and verification code that newInstance
 * stored in the arguments to the view model. The view model's deleteResult LiveData then drives
 * the screen through onDeleteStateChanged. The lateinit view fields are assigned in onViewCreated
 * and read by every later handler.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import resource.Resource
import app.util.AppViewModelFactory
import com.google.android.material.switchmaterial.SwitchMaterial
import com.belrazo.binder.ui.base.BaseFragment
import com.belrazo.mepsdk.R

class DeleteAccountFragment : BaseFragment() {

    /**
     * Created lazily on first access through the shared factory and scoped to this fragment, so it
     * outlives configuration changes for as long as the fragment does.
     */
    private val viewModel: DeleteAccountViewModel by lazy {
        val viewModelFactory: ViewModelProvider.Factory = AppViewModelFactory.instance
        ViewModelProvider(this, viewModelFactory)[DeleteAccountViewModel::class.java]
    }
    /**
     * These are assigned in onViewCreated, and reading any of them before that throws because they
     * are lateinit.
     */
    private lateinit var progressBar: View
    private lateinit var noteSwitch1: SwitchMaterial
    private lateinit var noteSwitch2: SwitchMaterial
    private lateinit var noteSwitch3: SwitchMaterial
    private lateinit var deleteButton: Button


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_do_delete_account, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registering here, before the views are looked up, works because LiveData only dispatches
        // to observers whose lifecycle is at least started, and that happens after onViewCreated
        // returns.
        observeViewModel()
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_delete_account)
        toolbar.setNavigationOnClickListener { navView: View ->
            onNavigateUp(
                navView
            )
        }
        val title = view.findViewById<TextView>(R.id.tv_delete_account_title)
        val displayName: String? = viewModel.groupObject.getDisplayName()
        title.text = this.resources.getString(R.string.Are_you_sure_you_want_to_delete_your_account_for_x, displayName)
        noteSwitch1 = view.findViewById(R.id.switch_delete_account_note1)
        noteSwitch2 = view.findViewById(R.id.switch_delete_account_note2)
        noteSwitch3 = view.findViewById(R.id.switch_delete_account_note3)
        // Each of the three listeners ignores its own new state and recomputes the button from all
        // switches, so the order in which they are toggled does not matter.
        noteSwitch1.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onNoteSwitch1Changed(
                buttonView,
                isChecked
            )
        }
        noteSwitch2.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onNoteSwitch2Changed(
                buttonView,
                isChecked
            )
        }
        noteSwitch3.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            onNoteSwitch3Changed(
                buttonView,
                isChecked
            )
        }
        deleteButton =
            view.findViewById<Button>(R.id.btn_delete_account_delete).apply {
                setOnClickListener { v: View ->
                    onDeleteClicked(
                        v
                    )
                }
            }
        // Sets the initial enabled state, because the listeners only fire on later changes; it
        // must run after deleteButton is assigned, or the lateinit read throws.
        updateDeleteButton()
        progressBar = view.findViewById<View>(R.id.layout_delete_account_progressbar)
    }

    /**
     * Locks the form while a delete request runs: the button is removed from the layout and the
     * switches are dimmed and disabled, so the gate on the button cannot change mid-request.
     */
    override fun showProgress() {
        progressBar.setVisibility(View.VISIBLE)
        deleteButton.visibility = View.GONE
        noteSwitch1.trackDrawable.alpha = 97 // 38% opacity.
        noteSwitch1.thumbDrawable.alpha = 97 // 38% opacity.
        noteSwitch1.setEnabled(false)
        noteSwitch2.trackDrawable.alpha = 97 // 38% opacity.
        noteSwitch2.thumbDrawable.alpha = 97 // 38% opacity.
        noteSwitch2.setEnabled(false)
        noteSwitch3.trackDrawable.alpha = 97 // 38% opacity.
        noteSwitch3.thumbDrawable.alpha = 97 // 38% opacity.
        noteSwitch3.setEnabled(false)
    }

    /**
     * Undoes showProgress, with 255 as full opacity. The button's enabled flag is never touched by
     * showProgress, so on return it still matches the switches.
     */
    override fun hideProgress() {
        progressBar.setVisibility(View.GONE)
        deleteButton.visibility = View.VISIBLE
        noteSwitch1.trackDrawable.alpha = 255
        noteSwitch1.thumbDrawable.alpha = 255
        noteSwitch1.setEnabled(true)
        noteSwitch2.trackDrawable.alpha = 255
        noteSwitch2.thumbDrawable.alpha = 255
        noteSwitch2.setEnabled(true)
        noteSwitch3.trackDrawable.alpha = 255
        noteSwitch3.thumbDrawable.alpha = 255
        noteSwitch3.setEnabled(true)
    }

    private fun observeViewModel() {
        viewModel.deleteResult.observe(viewLifecycleOwner) { resource: Resource<Void>? ->
            onDeleteStateChanged(
                resource
            )
        }
    }

    /**
     * A null resource or null status falls to else, as does FAILED, so every failure restores the
     * form.
     */
    private fun onDeleteStateChanged(resource: Resource<Void>?) {
        when (resource?.status) {
            Resource.Status.REQUESTING -> showProgress()

            // Completion keeps the progress state shown.
            Resource.Status.COMPLETED -> {}

            else -> hideProgress()
        }
    }

    /**
     * The keys match those written by newInstance; an absent email or phone key makes getString
     * return null, which is passed to the view model as null.
     */
    private fun onDeleteClicked(view: View) {
        val email = arguments?.getString("email")
        val phoneNumber = arguments?.getString("phone")
        val verificationCode = arguments?.getString("verification_code")
        viewModel.deleteMyAccount(email, phoneNumber, verificationCode)
    }

    /**
     * Does nothing when there is no host activity.
     */
    private fun onNavigateUp(view: View) {
        val activity: ComponentActivity? = getHostActivity()
        activity?.onBackPressed()
    }

    private fun onNoteSwitch1Changed(buttonView: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    private fun onNoteSwitch2Changed(buttonView: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    private fun onNoteSwitch3Changed(buttonView: CompoundButton, isChecked: Boolean) {
        updateDeleteButton()
    }

    /**
     * Example: checked, checked, unchecked gives false, so the button stays disabled until the
     * third switch is checked.
     */
    private fun updateDeleteButton() {
        val isEnabled =
            noteSwitch1.isChecked && noteSwitch2.isChecked && noteSwitch3.isChecked
        deleteButton.setEnabled(isEnabled)
    }

    companion object {
        /**
         * Email and phone are stored only when non-null, so onDeleteClicked reads a missing key as
         * null; the verification code is non-null and is always stored.
         */
        fun newInstance(email: String?, phoneNumber: String?, verificationCode: String): Fragment {
            val fragment: Fragment = DeleteAccountFragment()
            val args = Bundle()
            if (email != null) {
                args.putString("email", email)
            }
            if (phoneNumber != null) {
                args.putString("phone", phoneNumber)
            }
            args.putString("verification_code", verificationCode)
            fragment.setArguments(args)
            return fragment
        }
    }
}
