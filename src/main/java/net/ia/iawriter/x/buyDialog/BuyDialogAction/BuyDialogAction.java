/*
 * Serializable base for actions that subclasses run against a given Context through execute.
 */
package net.ia.iawriter.x.buyDialog.BuyDialogAction;

import android.content.Context;

import java.io.Serializable;

public abstract class BuyDialogAction implements Serializable {
    public abstract void execute(Context context);
}
