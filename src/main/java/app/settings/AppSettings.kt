package app.settings

import android.os.Bundle
import config.AppConfig

/**
 * App-level switches read by the business card: whether the app runs on its own (not embedded as
 * an SDK), whether sign-in goes straight to the link flow instead of onboarding, and the app link
 * bundle built from a QR token.
 */
object AppSettings {

    @JvmStatic
    fun isStandaloneApp(): Boolean = !AppConfig.isSdkMode()

    @JvmStatic
    fun isDirectLoginEnabled(): Boolean = !AppConfig.isOnboardingEnabled()

    @JvmStatic
    fun toAppLink(qrToken: String): Bundle = AppConfig.bundleFromString(AppConfig.buildJoinLink(qrToken))
}
