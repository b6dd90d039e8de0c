package net.ia.iawriter.x.di;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoMap;

import net.ia.iawriter.x.buyDialog.BuyViewModel;

/**
 * A ViewModel served through the factory needs a binding here; an unbound class is absent from the
 * map.
 */
@Module
@SuppressWarnings("unused")
public abstract class ViewModelModule {

    // Contributes BuyViewModel to the ViewModel map, keyed by its class
    @Binds
    @IntoMap
    @ViewModelKey(BuyViewModel.class)
    abstract ViewModel bindsBuyViewModel(BuyViewModel viewModel);

}
