/*
 * View state that carries the Throwable describing a failure, handed back unchanged by getError.
 */
package net.ia.iawriter.x.buyDialog.BuyModelViewState;

import net.ia.iawriter.x.buyDialog.BuyViewModel;

public class ERROR implements BuyViewModel.ViewState {
    private Throwable error;

    public ERROR(Throwable error){
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}
