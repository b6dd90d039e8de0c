/*
 * Fills FsListFragment's package-visible billingManager field with an instance taken from the
 * Provider, once per injectMembers call. The static injectBillingManager does the assignment
 * itself and can also be called with an instance that is already at hand.
 */
package net.ia.iawriter.x.filelist;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.ia.iawriter.x.billing.BillingManager;

public final class FsListFragment_MembersInjector implements MembersInjector<FsListFragment> {
  private final Provider<BillingManager> billingManagerProvider;

  public FsListFragment_MembersInjector(Provider<BillingManager> billingManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
  }

  public static MembersInjector<FsListFragment> create(
      Provider<BillingManager> billingManagerProvider) {
    return new FsListFragment_MembersInjector(billingManagerProvider);
  }

  @Override
  public void injectMembers(FsListFragment instance) {
    // get() is called on each injection, so the Provider's scoping decides whether fragments share
    // one manager.
    injectBillingManager(instance, billingManagerProvider.get());
  }

  public static void injectBillingManager(FsListFragment instance, BillingManager billingManager) {
    instance.billingManager = billingManager;
  }
}
