/*
 * Drives the buy screen through one LiveData. update() publishes LOADING, asks BillingManager for
 * product details and turns the answer into READY only when all three products came back, or into
 * ERROR otherwise. The three buy methods read that same state to pick which product's details go
 * to launchPurchase, so nothing is bought unless the last published state is READY.
 */
package net.ia.iawriter.x.buyDialog;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

import javax.inject.Inject;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.buyDialog.BuyModelViewState.ERROR;
import net.ia.iawriter.x.buyDialog.BuyModelViewState.LOADING;
import net.ia.iawriter.x.buyDialog.BuyModelViewState.READY;

/**
 * Loads the app's three products from the billing client and publishes LOADING, then READY or
 * ERROR. The buy actions sell the products of the READY state.
 */
public class BuyViewModel extends ViewModel {

    /**
     * What the buy screen shows: LOADING, READY or ERROR.
     */
    public interface ViewState {
    }

    /**
     * Lets a caller act once on the outcome of a single update() call, besides observing the
     * LiveData.
     */
    public interface UpdateCallback {
        void onUpdated(ViewState result);
    }

    private final BillingManager billingManager;
    private final MutableLiveData<ViewState> state = new MutableLiveData<>();

    @Inject
    public BuyViewModel(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public LiveData<ViewState> getState() {
        return state;
    }

    /**
     * Reloads the products; the callback, if any, gets the state that follows LOADING.
     */
    public void update(UpdateCallback callback) {
        // LOADING comes first, so a buy tap made while the query runs does nothing. setValue must
        // be called on the main thread.
        state.setValue(new LOADING());
        billingManager.queryProductDetails((billingResult, productDetailsList) -> {
            ProductDetails buyApp = find(productDetailsList, BillingManager.PRODUCT_BUY_APP);
            ProductDetails monthly = find(productDetailsList, BillingManager.PRODUCT_MONTHLY);
            ProductDetails yearly = find(productDetailsList, BillingManager.PRODUCT_YEARLY);
            ViewState result;
            // A failed query wins over missing products: the store's debug message becomes the
            // error text, even if some details did arrive.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                result = new ERROR(new Exception(billingResult.getDebugMessage()));
            } else if (buyApp == null || monthly == null || yearly == null) {
                result = new ERROR(new Exception(WriterApplication.getContext().getString(R.string.products_not_found)));
            } else {
                result = new READY(buyApp, monthly, yearly);
            }
            state.setValue(result);
            if (callback != null) {
                callback.onUpdated(result);
            }
        });
    }

    public void buyApp(Activity activity) {
        // The type check before the cast makes a tap during LOADING or ERROR a no-op instead of a
        // ClassCastException.
        if (state.getValue() instanceof READY) {
            billingManager.launchPurchase(activity, ((READY) state.getValue()).getBuyAppDetails());
        }
    }

    public void subscribeMonthly(Activity activity) {
        if (state.getValue() instanceof READY) {
            billingManager.launchPurchase(activity, ((READY) state.getValue()).getMonthlySubDetails());
        }
    }

    public void subscribeYearly(Activity activity) {
        if (state.getValue() instanceof READY) {
            billingManager.launchPurchase(activity, ((READY) state.getValue()).getYearlySubDetails());
        }
    }

    /**
     * Linear search by product id that returns the first match, or null when the list has no entry
     * for that id.
     */
    private static ProductDetails find(List<ProductDetails> productDetailsList, String productId) {
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                return productDetails;
            }
        }
        return null;
    }
}
