/*
 * Fragment that shows monthly and yearly subscription buttons and a one-time app purchase button,
 * driven by BuyViewModel. onCreate injects the ViewModel factory and obtains the ViewModel,
 * onCreateView inflates the layout and caches its views, and onViewCreated starts observing the
 * ViewModel's state. showState switches between loading, ready and error layouts, and the ready
 * state fills each button's title and price from its ProductDetails. Button clicks go to the
 * ViewModel with the hosting activity, which the billing flow needs.
 */
package net.ia.iawriter.x.buyDialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProductDetails;

import javax.inject.Inject;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.buyDialog.BuyModelViewState.ERROR;
import net.ia.iawriter.x.buyDialog.BuyModelViewState.LOADING;
import net.ia.iawriter.x.buyDialog.BuyModelViewState.READY;

/**
 * Offers the two subscriptions and a one-time app purchase; what it shows depends entirely on the
 * state published by BuyViewModel.
 */
public class BuyFragment extends Fragment {

    private BuyViewModel viewModel;

    /**
     * Filled by injection in onCreate and used at once there to build the ViewModel, so injection
     * must come first.
     */
    @Inject
    public ViewModelProvider.Factory factory;

    private ProgressBar progressBar;
    private View buyButtons;
    private TextView monthlyButtonLabel;
    private TextView monthlyButtonPrice;
    private TextView yearlyButtonLabel;
    private TextView yearlyButtonPrice;
    private TextView buyAppButtonLabel;
    private TextView buyAppButtonPrice;
    private TextView errorView;

    /**
     * Each click handler passes the hosting activity to the ViewModel, which requireActivity
     * throws for once the fragment is detached.
     */
    private void onBuyAppClicked(View v) {
        viewModel.buyApp(requireActivity());
    }

    private void onMonthlyClicked(View v) {
        viewModel.subscribeMonthly(requireActivity());
    }

    private void onYearlyClicked(View v) {
        viewModel.subscribeYearly(requireActivity());
    }

    /**
     * Reloads the products; the callback gets the state that follows loading.
     */
    public void updateViewModel(BuyViewModel.UpdateCallback callback) {
        // Lets the host ask for a fresh load; the callback is handed to BuyViewModel.update as is.
        viewModel.update(callback);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.buy_fragment, container, false);

        rootView.findViewById(R.id.monthly_button)
                .setOnClickListener(this::onMonthlyClicked);

        rootView.findViewById(R.id.yearly_button)
                .setOnClickListener(this::onYearlyClicked);

        rootView.findViewById(R.id.buy_app_button)
                .setOnClickListener(this::onBuyAppClicked);

        // These cached views are what showState changes, so they must be assigned before any state
        // is delivered.
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.buyButtons = rootView.findViewById(R.id.buy_buttons);
        this.monthlyButtonLabel = rootView.findViewById(R.id.monthly_button_label);
        this.monthlyButtonPrice = rootView.findViewById(R.id.monthly_button_price);
        this.yearlyButtonLabel = rootView.findViewById(R.id.yearly_button_label);
        this.yearlyButtonPrice = rootView.findViewById(R.id.yearly_button_price);
        this.buyAppButtonLabel = rootView.findViewById(R.id.buy_app_button_label);
        this.buyAppButtonPrice = rootView.findViewById(R.id.buy_app_button_price);
        this.errorView = rootView.findViewById(R.id.error);

        return rootView;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WriterApplication app = (WriterApplication) requireActivity().getApplication();
        app.component.inject(this);

        // Scoped to this fragment, so the same ViewModel and its last state are returned when the
        // fragment is recreated.
        this.viewModel = new ViewModelProvider(this, factory).get(BuyViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.getState().observe(this, this::showState);
        // A load starts only when no state exists yet, so a recreated fragment redraws its
        // retained state without reloading products; null means no callback.
        if (viewModel.getState().getValue() == null) {
            viewModel.update(null);
        }
    }

    private void showState(BuyViewModel.ViewState state) {
        // Only READY shows the buttons, and it fills all three labels and prices each time a new
        // state arrives.
        if (state instanceof READY) {
            READY ls = ((READY) state);
            this.progressBar.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.buyButtons.setVisibility(View.VISIBLE);
            this.monthlyButtonLabel.setText(ls.getMonthlySubDetails().getTitle());
            this.monthlyButtonPrice.setText(getPrice(ls.getMonthlySubDetails()));
            this.yearlyButtonLabel.setText(ls.getYearlySubDetails().getTitle());
            this.yearlyButtonPrice.setText(getPrice(ls.getYearlySubDetails()));
            this.buyAppButtonLabel.setText(ls.getBuyAppDetails().getTitle());
            this.buyAppButtonPrice.setText(getPrice(ls.getBuyAppDetails()));
        } else if (state instanceof LOADING) {
            this.buyButtons.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
        } else if (state instanceof ERROR) {
            ERROR pes = (ERROR) state;
            this.buyButtons.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
            this.errorView.setVisibility(View.VISIBLE);
            // The exception's message is inserted into the get_purchases_error string.
            this.errorView.setText(getString(R.string.get_purchases_error,
                pes.getError().getMessage()));
        }
    }

    /**
     * The one-time price, or the first pricing phase of a subscription's first offer.
     */
    private static String getPrice(ProductDetails details) {
        // For a subscription the first pricing phase of the first offer is shown, so an offer that
        // begins with an introductory phase shows that phase's price.
        if (details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
    }
}
