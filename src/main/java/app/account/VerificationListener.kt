/*
 * Receives a verification request carrying an optional email and phone.
 */
package app.account

interface VerificationListener {
    fun onVerificationRequested(email: String?, phone: String?)
}
