/*
 * View state holding three billing ProductDetails, one for the app purchase and one each for the
 * monthly and yearly subscription, returned as stored by its getters.
 */
package net.ia.iawriter.x.buyDialog.BuyModelViewState;

import com.android.billingclient.api.ProductDetails;

import net.ia.iawriter.x.buyDialog.BuyViewModel;

public class READY implements BuyViewModel.ViewState {
    private ProductDetails buyAppDetails;
    private ProductDetails monthlySubDetails;
    private ProductDetails yearlySubDetails;

    /**
     * Argument order is app, monthly, yearly; since all three share one type, swapped arguments
     * would silently swap what the getters return.
     */
    public READY(ProductDetails buyAppDetails, ProductDetails monthlySubDetails, ProductDetails yearlySubDetails){
        this.buyAppDetails = buyAppDetails;
        this.yearlySubDetails = yearlySubDetails;
        this.monthlySubDetails = monthlySubDetails;
    }

    public ProductDetails getBuyAppDetails() {
        return buyAppDetails;
    }

    public ProductDetails getMonthlySubDetails() {
        return monthlySubDetails;
    }

    public ProductDetails getYearlySubDetails() {
        return yearlySubDetails;
    }
}
