/*
 * Display callbacks for a signing screen: signature pad, chosen signature file, sign-button state.
 */
package app.esign

import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.base.BaseView

interface ESignView : BaseView {

    fun showSignaturePad()

    fun showSignature(signatureFile: SignatureFile?)

    fun setSignButtonEnabled(enabled: Boolean)
}
