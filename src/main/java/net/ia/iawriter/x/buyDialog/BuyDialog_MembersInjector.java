/*
 * Dagger members injector that fills the billingManager field of a BuyDialog. injectMembers asks
 * the provider for a BillingManager on every call and passes it to the static
 * injectBillingManager, which writes the field directly, so that field must stay accessible from
 * this package.
 */
package net.ia.iawriter.x.buyDialog;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.ia.iawriter.x.billing.BillingManager;

public final class BuyDialog_MembersInjector implements MembersInjector<BuyDialog> {
  private final Provider<BillingManager> billingManagerProvider;

  public BuyDialog_MembersInjector(Provider<BillingManager> billingManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
  }

  public static MembersInjector<BuyDialog> create(
      Provider<BillingManager> billingManagerProvider) {
    return new BuyDialog_MembersInjector(billingManagerProvider);
  }

  @Override
  public void injectMembers(BuyDialog instance) {
    injectBillingManager(instance, billingManagerProvider.get());
  }

  public static void injectBillingManager(BuyDialog instance, BillingManager billingManager) {
    instance.billingManager = billingManager;
  }
}
