/*
 * Dagger factory for BuyViewModel. get resolves the BillingManager provider and passes the result
 * to newInstance, which calls the constructor, so each get builds a new view model; create wraps a
 * provider, and newInstance serves callers that already hold a manager.
 */
package net.ia.iawriter.x.buyDialog;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.ia.iawriter.x.billing.BillingManager;

public final class BuyViewModel_Factory implements Factory<BuyViewModel> {
  private final Provider<BillingManager> billingManagerProvider;

  public BuyViewModel_Factory(Provider<BillingManager> billingManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
  }

  @Override
  public BuyViewModel get() {
    return newInstance(billingManagerProvider.get());
  }

  public static BuyViewModel_Factory create(Provider<BillingManager> billingManagerProvider) {
    return new BuyViewModel_Factory(billingManagerProvider);
  }

  public static BuyViewModel newInstance(BillingManager billingManager) {
    return new BuyViewModel(billingManager);
  }
}
