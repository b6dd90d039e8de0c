/*
 * Activity that shows the purchase layout and closes itself once a purchase leaves the app
 * unlocked. In onCreate it injects its BillingManager and registers a purchase listener under the
 * class's simple name, then removes it under the same key in onDestroy.
 */
package net.ia.iawriter.x.buyDialog;

import android.os.Bundle;

import com.android.billingclient.api.BillingResult;

import javax.inject.Inject;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.utilities.WriterActivity;

public class BuyDialog extends WriterActivity {

    @Inject
    public BillingManager billingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_dialog);
        WriterApplication app = (WriterApplication) getApplication();
        app.component.inject(this);
        // The key is the class name, so every instance registers under one key and onDestroy
        // removes whatever listener is held under it.
        billingManager.addListener(BuyDialog.class.getSimpleName(), this::onPurchaseResult);
    }

    @Override
    public void onDestroy() {
        billingManager.removeListener(BuyDialog.class.getSimpleName());
        super.onDestroy();
    }

    private void onPurchaseResult(BillingResult result) {

        // Only response code 0 with the app paid closes the dialog with RESULT_OK; anything else
        // leaves it open with no result set.
        if (result.getResponseCode() == 0 && !billingManager.isAppLocked) {
            setResult(RESULT_OK, getIntent());
            finish();
        }

    }
}
