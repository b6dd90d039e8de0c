/*
 * Builds a rating prompt from the rating_dialog layout that cannot be cancelled, and shows it when
 * RatingManager.showIfNeeded says it is due or when the caller forces it. The constructor records
 * the install time. Callers then set the title and both buttons' texts and listeners. Back presses
 * and outside taps do not close the dialog, so closing it relies on calling dismiss.
 */
package net.ia.iawriter.x.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.ia.iawriter.x.R;

public class RatingDialog {
    private AlertDialog dialog;
    private Context context;
    private RatingManager manager;
    private TextView title;
    private Button button1, button2;
    private boolean forceShow;

    public RatingDialog(Context context, boolean forceShow) {
        this.context = context;
        this.forceShow = forceShow;
        manager = new RatingManager(context);
        // Only the first construction stores an install time; later ones keep it, so
        // RatingManager's delays count from that first call.
        manager.setFirstInstall();
        View view = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null);

        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        dialog.setCancelable(false);

        title = view.findViewById(R.id.title);
        button1 = view.findViewById(R.id.button_1);
        button2 = view.findViewById(R.id.button_2);
    }

    public void setTitle(String name) {
        title.setText(name);
    }

    public void setButtonTitleAndListeners(String title1, String title2, View.OnClickListener listener1, View.OnClickListener listener2) {
        button1.setText(title1);
        button2.setText(title2);
        button1.setOnClickListener(listener1);
        button2.setOnClickListener(listener2);
    }

    public void show() {
        // showIfNeeded runs even when forceShow is true, so a forced show can still store
        // FIRST_SHOW or RATED.
        if (manager.showIfNeeded() || forceShow) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
