package app.util

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.DeleteAccountViewModel
import app.board.SessionManager
import app.callback.BinderRepository
import app.callback.MentionFeedManager
import app.callback.ProfileInteractorImpl
import core.AppContext
import app.deeplink.MembersCountViewModel
import app.mentions.MentionsViewModel
import app.meet.joinmeeting.JoinMeetingViewModel
import com.belrazo.binder.ui.chat.BinderMembersViewModel
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.meet.LiveMeetingViewModel
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.sdk.common.impl.InteractorFactory

/**
 * AppViewModelFactory is a factory class responsible for creating instances of ViewModels for the app.
 * It is designed to be used with the Android Jetpack ViewModel library.
 * AppViewModelFactory is implemented as a singleton.
 *
 * @param application The application instance.
 */
class AppViewModelFactory private constructor(private val application: Application) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * Create a new instance of the requested ViewModel class.
     *
     * @param modelClass The class of the ViewModel to create.
     * @return A new instance of the requested ViewModel.
     * @throws RuntimeException if the requested ViewModel class is unknown.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Create the appropriate ViewModel based on the requested class
        @Suppress("UNCHECKED_CAST")
        val vm = when {
            // isAssignableFrom matches when the branch's class is modelClass or a subtype of it,
            // so a request for a shared supertype gets the first matching branch. Branch order
            // therefore matters.
            modelClass.isAssignableFrom(MentionsViewModel::class.java) -> {
                // A fresh MentionFeedManager is built for each ViewModel, while the other
                // dependencies come from process-wide getInstance() holders.
                val mentionFeedManager = MentionFeedManager()
                val binderController = ProfileInteractorImpl.getInstance()
                val binderCache = SessionManager.getInstance().syncManager
                MentionsViewModel(
                    application,
                    mentionFeedManager,
                    binderController,
                    binderCache
                )
            }

            modelClass.isAssignableFrom(MembersCountViewModel::class.java) -> {
                val binderController = ProfileInteractorImpl.getInstance()
                val teamMemberManager = SessionManager.getInstance().teamMemberManager
                MembersCountViewModel(application, binderController, teamMemberManager)
            }

            modelClass.isAssignableFrom(BinderMembersViewModel::class.java) -> {
                // Each ViewModel built here gets its own BinderRepository; none is shared between
                // ViewModels.
                val binderRepository = BinderRepository()
                BinderMembersViewModel(application, binderRepository)
            }

            modelClass.isAssignableFrom(DeleteAccountViewModel::class.java) -> {
                val loginInteractor = InteractorFactory.getInstance().makeLoginInteractor()
                val binderController = ProfileInteractorImpl.getInstance()
                val groupManager = SessionManager.getInstance().groupManager
                val accountManager = AccountManager.getInstance()
                val liveMeetManager = LiveMeetManager.getInst()
                DeleteAccountViewModel(
                    loginInteractor,
                    binderController,
                    groupManager,
                    accountManager,
                    liveMeetManager,
                )
            }
            modelClass.isAssignableFrom(LiveMeetingViewModel::class.java) -> {
                val binderRepository = BinderRepository()
                LiveMeetingViewModel(binderRepository)
            }

            modelClass.isAssignableFrom(JoinMeetingViewModel::class.java) -> {
                val binderRepository =  BinderRepository()
                val groupManager = SessionManager.getInstance().groupManager
                val liveMeetManager = LiveMeetManager.getInst()
                val userBindersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor()
                val binderController = ProfileInteractorImpl.getInstance()
                JoinMeetingViewModel(binderRepository,groupManager,liveMeetManager,userBindersInteractor,binderController)
            }
            else -> throw RuntimeException("unknown class " + modelClass.name)
        }
        // The cast holds because every branch built an instance of a class that modelClass is
        // assignable from. Unknown classes threw before reaching here.
        return vm as T
    }

    /**
     * The instance property always passes the application held by AppContext.
     */
    companion object {
        // Singleton instance of the AppViewModelFactory
        @Volatile
        private var INSTANCE: AppViewModelFactory? = null

        /**
         * Get the instance of the AppViewModelFactory or initialize it if needed.
         *
         * @return The instance of the AppViewModelFactory.
         */
        @JvmStatic
        val instance: AppViewModelFactory
            get() = getInstance(AppContext.getInstance().application)

        /**
         * Get the instance of the AppViewModelFactory or initialize it if needed.
         *
         * @param application The application instance.
         * @return The instance of the AppViewModelFactory.
         */
        @JvmStatic
        fun getInstance(application: Application): AppViewModelFactory {
            // This is the fast path without the lock. @Volatile makes an instance published by
            // another thread visible here.
            if (INSTANCE != null) {
                return INSTANCE!!
            }
            synchronized(AppViewModelFactory::class.java) {
                // The check is repeated under the lock so two racing callers cannot both construct
                // the factory. Only the first caller's application is kept; later arguments are
                // ignored.
                return if (INSTANCE != null) INSTANCE!! else AppViewModelFactory(
                    application
                ).also { INSTANCE = it }
            }
        }

        /** Same as getInstance(application) (the name some callers use). */
        @JvmStatic
        fun getInstance2(application: Application): AppViewModelFactory = getInstance(application)

        /** Same as instance. */
        @JvmStatic
        fun getInstance3(): AppViewModelFactory = instance
    }
}
