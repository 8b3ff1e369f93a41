/*
 * Builds a LoginViewModel for a ViewModelProvider, using a login interactor from InteractorFactory
 * and the group manager from SessionManager on each create. Requesting any other class makes
 * create throw a RuntimeException that names that class.
 */
package com.belrazo.mepwl.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.belrazo.sdk.common.impl.InteractorFactory
import app.board.SessionManager

class LoginViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            val loginInteractor = InteractorFactory.getInstance().makeLoginInteractor()
            val groupManager = SessionManager.getInstance().groupManager
            return LoginViewModel(loginInteractor, groupManager) as T
        }
        throw RuntimeException("unknown class " + modelClass.name)
    }
}
