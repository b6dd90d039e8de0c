/*
 * Supplies ViewModelProvider with ViewModels drawn from an injected map of providers keyed by
 * class; create looks up the requested class and asks its provider for a new instance.
 */
package net.ia.iawriter.x.di;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds each ViewModel from the provider bound to its class in ViewModelModule's map.
 */
public class DaggerViewModelFactory implements ViewModelProvider.Factory {

    private final Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModels;

    @Inject
    public DaggerViewModelFactory(Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModels) {
        this.viewModels = viewModels;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The lookup is by exact class, so a subclass or superclass of a bound key finds nothing
        // and ends in the exception below.
        Provider<ViewModel> provider = viewModels.get(modelClass);
        if (provider == null) {
            throw new IllegalArgumentException("No ViewModel bound for " + modelClass);
        }
        // The unchecked cast holds as long as each map key is bound to a provider of that same
        // class.
        return (T) provider.get();
    }
}
