/*
 * Dagger members injector that sets the factory field of a BuyFragment. injectMembers asks the
 * provider for a ViewModelProvider.Factory on every call and hands it to the static injectFactory,
 * which assigns the field directly, so the field must stay visible to this package.
 */
package net.ia.iawriter.x.buyDialog;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BuyFragment_MembersInjector implements MembersInjector<BuyFragment> {
  private final Provider<ViewModelProvider.Factory> factoryProvider;

  public BuyFragment_MembersInjector(Provider<ViewModelProvider.Factory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<BuyFragment> create(
      Provider<ViewModelProvider.Factory> factoryProvider) {
    return new BuyFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(BuyFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  public static void injectFactory(BuyFragment instance, ViewModelProvider.Factory factory) {
    instance.factory = factory;
  }
}
