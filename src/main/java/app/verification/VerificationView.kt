/*
 * A host activity implements this callback to receive the chosen delivery channel.
 */
package app.verification

interface VerificationView {
    fun selectDelivery(viaSMS: Boolean, viaEmail: Boolean)
}
