/*
 * Action that only carries a text string; execute has an empty body, so running it does nothing
 * and the text is reached through getText.
 */
package net.ia.iawriter.x.buyDialog.BuyDialogAction;

import android.content.Context;

public class OpenPreviewAction extends BuyDialogAction {
    private String text;

    public OpenPreviewAction(String text){
        this.text = text;
    }

    @Override
    public void execute(Context context) {
    }

    public String getText() {
        return text;
    }
}
