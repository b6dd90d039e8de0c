/*
 * Writes a BillingManager into an EditorActivity, either taken from the stored provider in
 * injectMembers or passed in directly through the static injectBillingManager.
 */
package net.ia.iawriter.x.editor;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.ia.iawriter.x.billing.BillingManager;

public final class EditorActivity_MembersInjector implements MembersInjector<EditorActivity> {
  private final Provider<BillingManager> billingManagerProvider;

  public EditorActivity_MembersInjector(Provider<BillingManager> billingManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
  }

  public static MembersInjector<EditorActivity> create(
      Provider<BillingManager> billingManagerProvider) {
    return new EditorActivity_MembersInjector(billingManagerProvider);
  }

  @Override
  public void injectMembers(EditorActivity instance) {
    injectBillingManager(instance, billingManagerProvider.get());
  }

  /**
   * Assigns the field directly, so EditorActivity.billingManager must stay non-private and within
   * this package.
   */
  public static void injectBillingManager(
      EditorActivity instance, BillingManager billingManager) {
    instance.billingManager = billingManager;
  }
}
