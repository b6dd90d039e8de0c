package net.ia.iawriter.x.di;

import androidx.lifecycle.ViewModel;

import dagger.MapKey;

/**
 * Map key annotation. Each ViewModel class may appear only once in the map.
 */
@MapKey
public @interface ViewModelKey {

    /**
     * The ViewModel class used as the key of the map entry.
     */
    Class<? extends ViewModel> value();
}
