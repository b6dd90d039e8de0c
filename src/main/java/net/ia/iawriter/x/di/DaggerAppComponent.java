/*
 * Wires the AppComponent graph by hand from provider objects, all created once in initialize() in
 * dependency order. The Application feeds a singleton Context, which feeds a singleton
 * BillingManager. BillingManager feeds a BuyViewModel provider, which sits in a one-entry
 * ViewModel map, and that map feeds a singleton ViewModelProvider.Factory. Each inject method
 * writes those shared instances into the target: BuyFragment receives the factory, and the other
 * five targets receive the same BillingManager.
 */
package net.ia.iawriter.x.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.billing.BillingManager_Factory;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.buyDialog.BuyDialog_MembersInjector;
import net.ia.iawriter.x.buyDialog.BuyFragment;
import net.ia.iawriter.x.buyDialog.BuyFragment_MembersInjector;
import net.ia.iawriter.x.buyDialog.BuyViewModel;
import net.ia.iawriter.x.buyDialog.BuyViewModel_Factory;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.editor.EditorActivity_MembersInjector;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.filelist.FileListActivity_MembersInjector;
import net.ia.iawriter.x.filelist.FsListFragment;
import net.ia.iawriter.x.filelist.FsListFragment_MembersInjector;
import net.ia.iawriter.x.filelist.TrashFileListFragment;
import net.ia.iawriter.x.filelist.TrashFileListFragment_MembersInjector;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Exposes the Application as a Context, matching SingletonsModule.bindsApplication.
   */
  private Provider<Context> bindsApplicationProvider;

  private Provider<BillingManager> billingManagerProvider;

  /**
   * Not wrapped in DoubleCheck, so each get() builds a new BuyViewModel around the shared
   * BillingManager.
   */
  private Provider<BuyViewModel> buyViewModelProvider;

  /**
   * Map from ViewModel class to its provider; its one key is BuyViewModel.class.
   */
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>>
      mapOfClassOfAndProviderOfViewModelProvider;

  private Provider<ViewModelProvider.Factory> bindsFactoryProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  private Provider<Application> applicationProvider;

  /**
   * Order matters: each provider is built from the ones assigned just before it, so reordering
   * these steps would pass null providers into the factories.
   */
  private void initialize(final Builder builder) {

    this.applicationProvider = InstanceFactory.create(builder.application);

    // DoubleCheck caches the first value, so every Context request returns the same Application;
    // the raw cast works because an Application is a Context.
    this.bindsApplicationProvider = DoubleCheck.provider((Provider) applicationProvider);
    // A single BillingManager is shared by every injected activity, fragment and dialog.
    this.billingManagerProvider = DoubleCheck.provider(BillingManager_Factory.create(bindsApplicationProvider));
    this.buyViewModelProvider = BuyViewModel_Factory.create(billingManagerProvider);
    this.mapOfClassOfAndProviderOfViewModelProvider =
        MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(1)
            .put(BuyViewModel.class, (Provider) buyViewModelProvider)
            .build();

    // The factory wraps the map of providers, not view model instances, so view models are only
    // built when the factory asks for one.
    this.bindsFactoryProvider = DoubleCheck.provider((Provider) DaggerViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
  }

  @Override
  public void inject(BuyFragment buyFragment) {
    injectBuyFragment(buyFragment);
  }

  @Override
  public void inject(FileListActivity mainActivity) {
    injectFileListActivity(mainActivity);
  }

  @Override
  public void inject(EditorActivity editorActivity) {
    injectEditorActivity(editorActivity);
  }

  @Override
  public void inject(BuyDialog buyDialog) {
    injectBuyDialog(buyDialog);
  }

  @Override
  public void inject(FsListFragment fsListFragment) {
    injectFsListFragment(fsListFragment);
  }

  @Override
  public void inject(TrashFileListFragment fsListFragment) {
    injectTrashFileListFragment(fsListFragment);
  }

  private BuyFragment injectBuyFragment(BuyFragment instance) {
    // BuyFragment is the one target that receives the ViewModel factory instead of the
    // BillingManager.
    BuyFragment_MembersInjector.injectFactory(instance, bindsFactoryProvider.get());
    return instance;
  }

  private FileListActivity injectFileListActivity(FileListActivity instance) {
    // After the first injection, billingManagerProvider.get() returns the cached instance, so the
    // file list and editor see the same BillingManager.
    FileListActivity_MembersInjector.injectBillingManager(instance, billingManagerProvider.get());
    return instance;
  }

  private EditorActivity injectEditorActivity(EditorActivity instance) {
    EditorActivity_MembersInjector.injectBillingManager(instance, billingManagerProvider.get());
    return instance;
  }

  private BuyDialog injectBuyDialog(BuyDialog instance) {
    BuyDialog_MembersInjector.injectBillingManager(instance, billingManagerProvider.get());
    return instance;
  }

  private FsListFragment injectFsListFragment(FsListFragment instance) {
    FsListFragment_MembersInjector.injectBillingManager(instance, billingManagerProvider.get());
    return instance;
  }

  private TrashFileListFragment injectTrashFileListFragment(TrashFileListFragment instance) {
    TrashFileListFragment_MembersInjector.injectBillingManager(instance, billingManagerProvider.get());
    return instance;
  }

  private static final class Builder implements AppComponent.Builder {
    private Application application;

    private Builder() {}

    @Override
    public Builder application(Application application) {
      // A null Application is rejected here, at the point it is passed in.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponent build() {
      // Calling build() without application() fails with an IllegalStateException that names the
      // Application class.
      if (application == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }
  }
}
