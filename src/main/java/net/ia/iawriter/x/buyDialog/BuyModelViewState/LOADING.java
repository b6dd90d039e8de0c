/*
 * View state with no data, used only as a marker for loading.
 */
package net.ia.iawriter.x.buyDialog.BuyModelViewState;

import net.ia.iawriter.x.buyDialog.BuyViewModel;

public class LOADING implements BuyViewModel.ViewState {
    public LOADING(){
    }
}
