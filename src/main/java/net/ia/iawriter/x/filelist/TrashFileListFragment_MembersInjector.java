/*
 * Dagger members injector for TrashFileListFragment that assigns its billingManager field.
 * injectMembers asks the provider for a BillingManager on each call, and the static
 * injectBillingManager can set the field directly with an instance the caller supplies.
 */
package net.ia.iawriter.x.filelist;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.ia.iawriter.x.billing.BillingManager;

public final class TrashFileListFragment_MembersInjector implements MembersInjector<TrashFileListFragment> {
  private final Provider<BillingManager> billingManagerProvider;

  public TrashFileListFragment_MembersInjector(Provider<BillingManager> billingManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
  }

  public static MembersInjector<TrashFileListFragment> create(
      Provider<BillingManager> billingManagerProvider) {
    return new TrashFileListFragment_MembersInjector(billingManagerProvider);
  }

  @Override
  public void injectMembers(TrashFileListFragment instance) {
    injectBillingManager(instance, billingManagerProvider.get());
  }

  public static void injectBillingManager(TrashFileListFragment instance,
      BillingManager billingManager) {
    instance.billingManager = billingManager;
  }
}
