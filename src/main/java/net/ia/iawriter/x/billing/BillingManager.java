package net.ia.iawriter.x.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Knows whether the app is paid for, through Google Play Billing, and runs the trial. The trial
 * lasts TRIAL_DAYS from the time stored under "INSTALLED" on the first run. isAppLocked (the field)
 * means unpaid: it stays true until the billing client reports a purchase of the app or a
 * subscription. The gates isAppLocked(), isAppFullyLocked() and isAppFirstPayment() hold once the
 * trial is over and the app is unpaid.
 */
@Singleton
public class BillingManager {

    public static final String PRODUCT_BUY_APP = "buy_app";
    public static final String PRODUCT_MONTHLY = "monthly_subscription";
    public static final String PRODUCT_YEARLY = "yearly_subscription";

    /**
     * As many days as TrialDialog counts down from the install.
     */
    public static final long TRIAL_DAYS = 30L;

    /**
     * Release of the version that brought the trial, in Unix seconds (2021-01-01 UTC). Installs and
     * updates from then on are offered the trial banners.
     */
    private static final long DATE_TIME_RELEASE = 1609459200L;

    /**
     * Unpaid. Set only from the purchases the billing client reports.
     */
    public boolean isAppLocked = true;

    /**
     * A monthly or yearly subscription is active, so there is one to manage.
     */
    public boolean isYearlyAndMonthLy = false;

    public SharedPreferences sharedPreferences;

    private final Context context;
    private final BillingClient billingClient;
    private final Map<String, Listener> listeners = new LinkedHashMap<>();

    /**
     * Hears every billing result: the purchases found after connecting, a purchase made, a billing
     * flow that failed or was cancelled. It is called on the main thread.
     */
    public interface Listener {
        void onBillingResult(BillingResult billingResult);
    }

    @Inject
    public BillingManager(Context context) {
        this.context = context.getApplicationContext();
        sharedPreferences = this.context.getSharedPreferences("BILLING", Context.MODE_PRIVATE);
        // The first run starts the trial.
        if (sharedPreferences.getBoolean("INSTALL_FIRST", true)) {
            sharedPreferences.edit().putLong("INSTALLED", getDateTimeInstall()).putBoolean("INSTALL_FIRST", false).apply();
        }
        billingClient = BillingClient.newBuilder(this.context)
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        queryPurchases();
                    } else {
                        notifyListeners(billingResult);
                    }
                })
                .enablePendingPurchases()
                .build();
        whenConnected(this::queryPurchases);
    }

    public void addListener(String key, Listener listener) {
        listeners.put(key, listener);
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }

    /**
     * Unpaid and the trial over: the paid features are closed.
     */
    public boolean isAppLocked() {
        return isAppLocked && getMinutesFromTrialEnd() < 0L;
    }

    /**
     * Unpaid and the trial over: every action but going home opens the buy dialog.
     */
    public boolean isAppFullyLocked() {
        return isAppLocked();
    }

    /**
     * Unpaid and the trial over: the first payment is due, so no document is written until then.
     */
    public boolean isAppFirstPayment() {
        return isAppLocked();
    }

    public boolean isShowBanner() {
        return sharedPreferences.getBoolean("IS_SHOW_BANNER", true);
    }

    public long getDateTimeRelease() {
        return DATE_TIME_RELEASE;
    }

    /**
     * Unix seconds of the package's first install; now when the package manager keeps none.
     */
    public long getDateTimeInstall() {
        PackageInfo info = getPackageInfo();
        return info != null && info.firstInstallTime > 0L ? info.firstInstallTime / 1000L : System.currentTimeMillis() / 1000L;
    }

    /**
     * Unix seconds of the package's last update; the install time when the package manager keeps none.
     */
    public long getDateTimeUpdate() {
        PackageInfo info = getPackageInfo();
        return info != null && info.lastUpdateTime > 0L ? info.lastUpdateTime / 1000L : getDateTimeInstall();
    }

    /**
     * Days left of the trial as TrialDialog counts them (TRIAL_DAYS less the whole days since the
     * trial began): the time left in days, rounded up; negative from the day after its end on.
     */
    public long getDaysFromTrialEnd() {
        return -Math.floorDiv(-getSecondsFromTrialEnd(), 24 * 60 * 60L);
    }

    /**
     * Whole minutes left of the trial, negative once it is over.
     */
    public long getMinutesFromTrialEnd() {
        return Math.floorDiv(getSecondsFromTrialEnd(), 60L);
    }

    private long getSecondsFromTrialEnd() {
        long trialEnd = sharedPreferences.getLong("INSTALLED", getDateTimeInstall()) + TRIAL_DAYS * 24 * 60 * 60L;
        return trialEnd - System.currentTimeMillis() / 1000L;
    }

    /**
     * Answers with the details of the products found among the app's one-time purchase and its two
     * subscriptions, or with the failing result.
     */
    public void queryProductDetails(ProductDetailsResponseListener listener) {
        whenConnected(() -> billingClient.queryProductDetailsAsync(productsParams(BillingClient.ProductType.INAPP, PRODUCT_BUY_APP),
                (inAppResult, inAppDetails) -> {
                    if (inAppResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onProductDetailsResponse(inAppResult, inAppDetails);
                        return;
                    }
                    billingClient.queryProductDetailsAsync(productsParams(BillingClient.ProductType.SUBS, PRODUCT_MONTHLY, PRODUCT_YEARLY),
                            (subsResult, subsDetails) -> {
                                List<ProductDetails> details = new ArrayList<>(inAppDetails);
                                details.addAll(subsDetails);
                                listener.onProductDetailsResponse(subsResult, details);
                            });
                }));
    }

    /**
     * Starts the store's billing flow for the product; its outcome reaches the listeners.
     */
    public void launchPurchase(Activity activity, ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        if (productDetails.getSubscriptionOfferDetails() != null) {
            params.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build())).build());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            notifyListeners(billingResult);
        }
    }

    /**
     * Reads the one-time purchases, then the subscriptions, and sets the paid state from them.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (inAppResult, inAppPurchases) -> billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        (subsResult, subsPurchases) -> {
                            if (inAppResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                notifyListeners(inAppResult);
                                return;
                            }
                            if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                notifyListeners(subsResult);
                                return;
                            }
                            boolean appBought = isPurchased(inAppPurchases, PRODUCT_BUY_APP);
                            isYearlyAndMonthLy = isPurchased(subsPurchases, PRODUCT_MONTHLY) || isPurchased(subsPurchases, PRODUCT_YEARLY);
                            isAppLocked = !appBought && !isYearlyAndMonthLy;
                            sharedPreferences.edit().putBoolean("PRODUCT_PURCHASED", appBought).apply();
                            notifyListeners(subsResult);
                        }));
    }

    private static boolean isPurchased(List<Purchase> purchases, String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private void notifyListeners(BillingResult billingResult) {
        // A copy, as a listener may remove itself or recreate its activity.
        for (Listener listener : new ArrayList<>(listeners.values())) {
            listener.onBillingResult(billingResult);
        }
    }

    /**
     * Runs the job at once when the client is connected, else after connecting. A failed connection
     * lets the job run into the client's own failure answer.
     */
    private void whenConnected(Runnable job) {
        if (billingClient.isReady()) {
            job.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                job.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private static QueryProductDetailsParams productsParams(String productType, String... productIds) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
