/*
 * Builds DaggerViewModelFactory instances from a provider of the class-to-ViewModel-provider map,
 * either through get() on the factory object or directly through newInstance.
 */
package net.ia.iawriter.x.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerViewModelFactory_Factory implements Factory<DaggerViewModelFactory> {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider;

  public DaggerViewModelFactory_Factory(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider) {
    this.viewModelsProvider = viewModelsProvider;
  }

  @Override
  public DaggerViewModelFactory get() {
    // Each call reads the map and builds a new factory; the single shared instance comes from the
    // DoubleCheck wrapper in DaggerAppComponent.
    return newInstance(viewModelsProvider.get());
  }

  public static DaggerViewModelFactory_Factory create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelsProvider) {
    return new DaggerViewModelFactory_Factory(viewModelsProvider);
  }

  public static DaggerViewModelFactory newInstance(
      Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModels) {
    return new DaggerViewModelFactory(viewModels);
  }
}
