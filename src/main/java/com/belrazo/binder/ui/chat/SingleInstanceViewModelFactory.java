/*
 * Makes a ViewModelProvider return one ChatStatusViewModel created beforehand for every request,
 * and builds one through the default factory only when none was given.
 */
package com.belrazo.binder.ui.chat;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class SingleInstanceViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private ChatStatusViewModel viewModel;

    public SingleInstanceViewModelFactory(ChatStatusViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The requested class is not checked, so the cast holds only when callers ask for a type
        // the stored model fits.
        if (this.viewModel != null) {
            return (T) viewModel;
        }
        return super.create(modelClass);
    }
}
