/*
 * Lists signature requests as rows, each with a colour swatch, role name, assigned signer or
 * select prompt, an order badge and an enable switch. The adapter owns the list, which changes
 * through addSignees, assignMember and the switch, and every change triggers a full rebind. Badges
 * number only enabled rows (those not marked locally submitted) in list order, while disabled rows
 * get a bullet and a dialog explaining the hidden role. Subtitle clicks on enabled rows and
 * user-made switch toggles go to mActionListener, which must be assigned before either can happen.
 */
package app.esign

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.google.android.material.switchmaterial.SwitchMaterial
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.SignatureRequest
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.mepsdk.R
import util.UserNames
import core.AppContext

class SignerListAdapter : RecyclerView.Adapter<SignerListAdapter.SignerViewHolder>() {

    /**
     * Created on first use and changed in place; callers append to it rather than replacing it.
     */
    val signees: MutableList<SignatureRequest> by lazy {
        ArrayList()
    }
    lateinit var mActionListener: ActionListener2
    lateinit var binder: Binder2
    /**
     * Read only during binding, so a change shows after the next rebind.
     */
    var numbersVisible = true
    /**
     * Colour strings parsed with Color.parseColor at bind time; an entry that is not a valid
     * colour throws there.
     */
    private val mSignerColors = AppContext.getContext().resources.getStringArray(R.array.signer_color)
    /**
     * Running counter for the order badges, set in onBindViewHolder. Every full rebind resets
     * it to 0 first so numbering restarts at 1.
     */
    private var mOrderNumber = 0

    interface ActionListener2 {
        fun onSignerEnabledChanged(enabled: Boolean)
        fun onSigneeClicked(signee: SignatureRequest)
    }

    class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderNumberView: AppCompatTextView = itemView.findViewById(R.id.select_signer_order_number)
        val titleView: AppCompatTextView = itemView.findViewById(R.id.select_signer_title)
        val subtitleView: AppCompatTextView = itemView.findViewById(R.id.select_signer_subtitle)
        val colorView: View = itemView.findViewById(R.id.select_signer_color)
        val switchView: SwitchMaterial = itemView.findViewById(R.id.select_signer_switch)
        val dividerView: View = itemView.findViewById(R.id.divider)
    }

    fun addSignees(signees: List<SignatureRequest>) {
        // Appends without checking for duplicates, so adding the same requests twice lists them
        // twice.
        this.signees.addAll(signees)
        mOrderNumber = 0
        notifyDataSetChanged()
    }

    fun assignMember(id: String, member: UserBase) {
        mOrderNumber = 0
        // Assigns to the first signee whose id matches; with no match nothing changes, but the
        // list still rebinds.
        for (signee in signees) {
            if (signee.id.equals(id)) {
                signee.signer = member
                break
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = signees.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SignerViewHolder = SignerViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.select_signer_content_library_item,
            parent,
            false
        )
    )

    private fun showRoleDisabledDialog(view: View) {
        ColoredAlertDialogBuilder(view.context)
            .setTitle(AppContext.getString(R.string.Role_disabled))
            .setMessage(AppContext.getString(R.string.This_role_and_any_assigned_fields_will_be_hidden))
            .setNegativeButton(R.string.Dismiss, null).show()
    }

    override fun onBindViewHolder(viewHolder: SignerViewHolder, position: Int) {
        val signee = signees[position]
        val signer = signee.signer

        // Setup signer color
        val colorDrawable = viewHolder.colorView.background as GradientDrawable
        // Colours repeat by position: with five colours, position 5 reuses the first one.
        colorDrawable.setColor(Color.parseColor(mSignerColors[position % mSignerColors.size]))
        viewHolder.colorView.background = colorDrawable

        // Set the title
        viewHolder.titleView.text = if (signee.actor != null) signee.actor.firstName else ""

        // Set the subtitle and icon
        when {
            // A disabled role wins over an assigned signer; setSignerEnabled clears the signer
            // anyway when disabling.
            signee.isLocallySubmitted -> {
                viewHolder.subtitleView.text = AppContext.getString(R.string.Role_Disabled)
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context, R.style.M3_Body_Medium
                )
                viewHolder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }

            signer != null -> {
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context, R.style.M3_Title_Small
                )
                viewHolder.subtitleView.text = UserNames.getNameOrEmail(signer)

                // Only admin-type signers get the badge icon; passing null clears an icon left
                // over from the row's earlier binding.
                val iconDrawable =
                    if (signer.isAdminType) AppContext.getDrawable(R.drawable.ic_external_badge) else null
                viewHolder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(
                    iconDrawable,
                    null,
                    null,
                    null
                )
            }

            else -> {
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context, R.style.Body2_Regular
                )
                viewHolder.subtitleView.text = AppContext.getString(R.string.Select_x)
                viewHolder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        }

        val bgDrawable = viewHolder.subtitleView.background as GradientDrawable
        // Alpha 26 out of 255 turns the pill behind the subtitle into a faint tint of the colour
        // set below.
        bgDrawable.alpha = 26

        viewHolder.orderNumberView.apply {
            if (numbersVisible) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
            if (signee.isLocallySubmitted) {
                // Disabled rows show a grey bullet in place of a number.
                text = "\u2022"
                setTextColor(AppContext.getColor(R.color.mxCommon4_12))
            } else {
                // Counts enabled signees from the start up to this row, so numbers do not depend
                // on bind order: enabled, disabled, enabled gives 1, bullet, 2.
                mOrderNumber = signees.subList(0, position + 1).count { !it.isLocallySubmitted }
                text = "$mOrderNumber"
                setTextColor(
                    MaterialColors.getColor(
                        viewHolder.orderNumberView,
                        R.attr.colorOnSurface
                    )
                )
            }
        }

        viewHolder.subtitleView.apply {
            if (signee.isLocallySubmitted) {
                setTextColor(MaterialColors.getColor(this, R.attr.colorOnDisabled))
                bgDrawable.setColor(MaterialColors.getColor(this, R.attr.colorOnDisabled))
                // A disabled row's subtitle opens the explanation dialog and never reaches the
                // listener.
                setOnClickListener { showRoleDisabledDialog(this) }
            } else {
                setTextColor(MaterialColors.getColor(this, R.attr.colorPrimary))
                bgDrawable.setColor(MaterialColors.getColor(this, R.attr.colorPrimary))
                setOnClickListener { mActionListener.onSigneeClicked(signee) }
            }
        }

        viewHolder.subtitleView.background = bgDrawable

        viewHolder.switchView.apply {
            // Setting isChecked can fire the listener kept from this row's previous binding; the
            // isPressed check below ignores such calls that come from code.
            isChecked = !signee.isLocallySubmitted
            setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    // The model changes first, so the listener already sees the new enabled state.
                    setSignerEnabled(signee, isChecked)
                    mActionListener.onSignerEnabledChanged(isChecked)
                }
            }
        }

        viewHolder.dividerView.apply {
            // Only the last row hides its divider.
            visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
        }
    }

    private fun setSignerEnabled(signee: SignatureRequest, enabled: Boolean) {
        signee.isLocallySubmitted = !enabled
        // Disabling drops the assigned signer, so re-enabling shows the select prompt until
        // someone is assigned again.
        if (!enabled) signee.signer = null
        mOrderNumber = 0
        // A full rebind so every badge after this row is renumbered.
        notifyDataSetChanged()
    }
}
