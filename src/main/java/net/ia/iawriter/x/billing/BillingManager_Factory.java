/*
 * Supplies BillingManager instances to the injection graph. get() reads a Context from the
 * provider at call time and passes it to the constructor, so the constructor's trial start and
 * billing connection run once for each instance built.
 */
package net.ia.iawriter.x.billing;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory. Every get() builds a new BillingManager; the component's DoubleCheck keeps one.
 */
public final class BillingManager_Factory implements Factory<BillingManager> {
  private final Provider<Context> contextProvider;

  public BillingManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BillingManager get() {
    return newInstance(contextProvider.get());
  }

  public static BillingManager_Factory create(Provider<Context> contextProvider) {
    return new BillingManager_Factory(contextProvider);
  }

  /**
   * Builds one directly from a Context without going through a provider.
   */
  public static BillingManager newInstance(Context context) {
    return new BillingManager(context);
  }
}
