package net.ia.iawriter.buyDialog;

import android.os.Bundle;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.AuthHost;
import unnamed.PurchaseGate;
import unnamed.PurchaseResult;

public class BuyDialog extends AuthHost {

    public PurchaseGate purchaseNotifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_dialog);
        WriterApplication app = (WriterApplication) getApplication();
        app.component.inject(this);
        // The listener is keyed by the class's simple name, and onDestroy removes it with that
        // same key, so the two strings must stay identical.
        purchaseNotifier.addListener(BuyDialog.class.getSimpleName(), this::onPurchaseResult);
    }

    @Override
    public void onDestroy() {
        purchaseNotifier.removeListener(BuyDialog.class.getSimpleName());
        super.onDestroy();
    }

    private void onPurchaseResult(PurchaseResult result) {

        // Only response code 0 closes the dialog with RESULT_OK; any other code leaves it open
        // with no result set.
        if (result.getResponseCode() == 0) {
            setResult(RESULT_OK, getIntent());
            finish();
        }

    }
}
