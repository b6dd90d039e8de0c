/*
 * Binds the Application as the app-wide Context and DaggerViewModelFactory as the
 * ViewModelProvider.Factory, both singleton-scoped.
 */
package net.ia.iawriter.x.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import dagger.Binds;
import dagger.Module;

import javax.inject.Singleton;

@Module
@SuppressWarnings({"unused", "NullableProblems"})
public abstract class SingletonsModule {

    @Binds
    @Singleton
    abstract Context bindsApplication(Application application);

    // Whoever asks for a ViewModelProvider.Factory receives the map-backed DaggerViewModelFactory.
    @Binds
    @Singleton
    abstract ViewModelProvider.Factory bindsFactory(DaggerViewModelFactory viewModelFactory);
}
