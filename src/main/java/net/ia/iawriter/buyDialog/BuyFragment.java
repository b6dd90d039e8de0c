package net.ia.iawriter.buyDialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.BaseFragment;
import unnamed.BuyViewModel;
import unnamed.LoadedState;
import unnamed.LoadingState;
import unnamed.PurchaseErrorState;
import unnamed.ViewModelProvider;
import unnamed.ViewModels;

/**
 * Offers a subscription and a one-time app purchase; what it shows depends entirely on the state
 * published by BuyViewModel.
 */
public class BuyFragment extends BaseFragment {

    private BuyViewModel viewModel;

    public ViewModels.Factory viewModelFactory;

    private ProgressBar progressBar;
    private View buyButtons;
    private TextView subscriptionButtonLabel;
    private TextView subscriptionButtonPrice;
    private TextView buyAppButtonLabel;
    private TextView buyAppButtonPrice;
    private TextView errorView;

    private void onBuyAppClicked(View v) {
        viewModel.buyApp(getHostActivity());
    }

    private void onSubscriptionClicked(View v) {
        viewModel.subscribe(getHostActivity());
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.buy_fragment, container, false);

        rootView.findViewById(R.id.subscription_button)
                .setOnClickListener(this::onSubscriptionClicked);

        rootView.findViewById(R.id.buy_app_button)
                .setOnClickListener(this::onBuyAppClicked);

        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.buyButtons = rootView.findViewById(R.id.buy_buttons);
        this.subscriptionButtonLabel = rootView.findViewById(R.id.subscription_button_label);
        this.subscriptionButtonPrice = rootView.findViewById(R.id.susbscription_button_price);
        this.buyAppButtonLabel = rootView.findViewById(R.id.buy_app_button_label);
        this.buyAppButtonPrice = rootView.findViewById(R.id.buy_app_button_price);
        this.errorView = rootView.findViewById(R.id.error);

        return rootView;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WriterApplication app = (WriterApplication) getHostActivity().getApplication();
        app.component.inject(this);

        // Injection must come first because the factory passed here is the injected field.
        this.viewModel = ViewModelProvider.of(this, viewModelFactory).get(BuyViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observed here rather than in onCreate because showState writes to views that are only
        // assigned in onCreateView.
        viewModel.getState().observe(this, this::showState);
    }

    /**
     * States other than these three are ignored. The error state hides both the buttons and the
     * progress bar, so only the message is visible.
     */
    private void showState(BuyViewModel.State state) {
        if (state instanceof LoadedState) {
            LoadedState ls = ((LoadedState) state);
            // Prices and titles come straight from the loaded products; a null product here would
            // throw before the buttons are filled.
            this.progressBar.setVisibility(View.GONE);
            this.buyButtons.setVisibility(View.VISIBLE);
            this.subscriptionButtonLabel.setText(ls.getSubscription().getTitle());
            this.subscriptionButtonPrice.setText(ls.getSubscription().getPrice());
            this.buyAppButtonLabel.setText(ls.getAppPurchase().getTitle());
            this.buyAppButtonPrice.setText(ls.getAppPurchase().getPrice());
        } else if (state instanceof LoadingState) {
            this.buyButtons.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
        } else if (state instanceof PurchaseErrorState) {
            PurchaseErrorState pes = (PurchaseErrorState) state;
            this.buyButtons.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
            this.errorView.setVisibility(View.VISIBLE);
            this.errorView.setText(getString(R.string.get_purchases_error,
                pes.getError().getMessage()));
        }
    }
}
