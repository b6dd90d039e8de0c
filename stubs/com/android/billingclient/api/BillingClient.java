// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which no
// registry here serves. It keeps the store's three products and this device's purchases in-process
// and answers unpaid: no payment can be made, so a billing flow ends USER_CANCELED. Only a test's
// own call to testMakePurchase records a purchase; a test's own call to testSetBillingUnavailable takes
// the store's service away, as on a device without the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** What the store offers: the one-time purchase of the app and the two subscriptions. */
    private static final List<ProductDetails> CATALOG = Arrays.asList(
            new ProductDetails("buy_app", ProductType.INAPP, "Buy the app", "$29.99"),
            new ProductDetails("monthly_subscription", ProductType.SUBS, "Monthly subscription", "$1.99"),
            new ProductDetails("yearly_subscription", ProductType.SUBS, "Yearly subscription", "$19.99"));

    /** The purchases of each running application's account. */
    private static final Map<Context, List<Purchase>> PURCHASES = new WeakHashMap<>();

    /** Every client built so far, so that a purchase reaches their listeners. */
    private static final Map<BillingClient, Boolean> CLIENTS = new WeakHashMap<>();

    /** The store's billing service is missing: connections fail. */
    private static volatile boolean billingUnavailable;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        synchronized (BillingClient.class) {
            CLIENTS.put(this, Boolean.TRUE);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Connects at once; the listener hears of it on the main thread, as from the store's service. */
    public void startConnection(BillingClientStateListener stateListener) {
        if (billingUnavailable) {
            mainHandler.post(() -> stateListener.onBillingSetupFinished(
                    result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device.")));
            return;
        }
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        BillingResult billingResult = notReady();
        if (billingResult == null) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (ProductDetails details : CATALOG) {
                    if (details.getProductId().equals(product.getProductId())
                            && details.getProductType().equals(product.getProductType())) {
                        found.add(details);
                    }
                }
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        BillingResult answer = billingResult;
        mainHandler.post(() -> responseListener.onProductDetailsResponse(answer, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        BillingResult billingResult = notReady();
        if (billingResult == null) {
            synchronized (BillingClient.class) {
                for (Purchase purchase : purchasesOf(context)) {
                    if (typeOf(purchase.getProducts().get(0)).equals(params.getProductType())) {
                        found.add(purchase);
                    }
                }
            }
            billingResult = result(BillingResponseCode.OK, "");
        }
        BillingResult answer = billingResult;
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(answer, found));
    }

    /**
     * The flow starts, but nobody can pay here: the purchases listener hears USER_CANCELED and no
     * purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = notReady();
        if (billingResult != null) {
            return billingResult;
        }
        if (params.getProductDetailsParamsList().isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product given.");
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "No payment can be made on this device."), null));
        return result(BillingResponseCode.OK, "");
    }

    /**
     * TEST ONLY: no app code may call this. Records a completed purchase of productId for the
     * running application's account and tells every client's purchases listener, as the store does
     * after a payment.
     */
    public static void testMakePurchase(String productId) {
        if (typeOf(productId) == null) {
            throw new IllegalArgumentException("Unknown product " + productId);
        }
        Context app = ActivityThread.currentApplication();
        Purchase purchase = new Purchase(Collections.singletonList(productId), Purchase.PurchaseState.PURCHASED);
        synchronized (BillingClient.class) {
            purchasesOf(app).add(purchase);
            for (BillingClient client : new ArrayList<>(CLIENTS.keySet())) {
                if (client.context == app) {
                    client.mainHandler.post(() -> client.listener.onPurchasesUpdated(
                            result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
                }
            }
        }
    }

    /**
     * TEST ONLY: no app code may call this. Takes the store's billing service away (true) or gives
     * it back (false); clients that connect while it is away fail with BILLING_UNAVAILABLE.
     */
    public static void testSetBillingUnavailable(boolean unavailable) {
        billingUnavailable = unavailable;
    }

    private static List<Purchase> purchasesOf(Context app) {
        List<Purchase> purchases = PURCHASES.get(app);
        if (purchases == null) {
            purchases = new ArrayList<>();
            PURCHASES.put(app, purchases);
        }
        return purchases;
    }

    private static String typeOf(String productId) {
        for (ProductDetails details : CATALOG) {
            if (details.getProductId().equals(productId)) {
                return details.getProductType();
            }
        }
        return null;
    }

    private BillingResult notReady() {
        return ready ? null : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the billing service.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
