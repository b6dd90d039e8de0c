/*
 * Implements Dagger's MembersInjector for FileListActivity. injectMembers asks the provider for a
 * BillingManager and writes it into the activity's billingManager field. The static create and
 * injectBillingManager methods let callers build the injector or set the field directly.
 */
package net.ia.iawriter.x.filelist;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.ia.iawriter.x.billing.BillingManager;

public final class FileListActivity_MembersInjector implements MembersInjector<FileListActivity> {
  private final Provider<BillingManager> billingManagerProvider;

  public FileListActivity_MembersInjector(Provider<BillingManager> billingManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
  }

  public static MembersInjector<FileListActivity> create(
      Provider<BillingManager> billingManagerProvider) {
    return new FileListActivity_MembersInjector(billingManagerProvider);
  }

  @Override
  public void injectMembers(FileListActivity instance) {
    // get is called on each injection; whether the same instance comes back depends on how the
    // provider is bound.
    injectBillingManager(instance, billingManagerProvider.get());
  }

  public static void injectBillingManager(
      FileListActivity instance, BillingManager billingManager) {
    instance.billingManager = billingManager;
  }
}
