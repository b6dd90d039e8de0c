/*
 * Shows a non-cancelable trial notice built from the rating_dialog layout, but only while the
 * trial still has days left. The constructor works out the days left from the package's first
 * install time and a 30-day trial, inflates the view and keeps its title and two buttons. Callers
 * set the title and the single button's text and listener, then call show(). show() asks
 * TrialManager whether the notice is due, and dismiss() closes it.
 */
package net.ia.iawriter.x.trial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.ia.iawriter.x.R;

public class TrialDialog {

    /**
     * Built in the constructor with setCancelable(false), so back and outside taps do not close
     * it; the button listener has to call dismiss().
     */
    private AlertDialog dialog;

    /**
     * Whole trial days remaining; it stays at the default 0 if the package lookup fails.
     */
    private int dayLeft;

    private TrialManager manager;


    private TextView title;
    private Button button1;
    private Button button2;

    private Context context;


    /**
     * Shows the dialog even when TrialManager says it is not yet due, though never once dayLeft is
     * negative.
     */
    private boolean forceShow;


    /**
     * constructor
     */
    public TrialDialog(Context context, boolean forceShow){

        this.context = context;
        this.forceShow = forceShow;
        try {
            long firstInstallTime =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;

            long currentTime = System.currentTimeMillis();
            // Elapsed milliseconds are divided by 86,400,000 and the remainder is dropped, so 45
            // hours after install gives day 1 and dayLeft 29; after 31 days dayLeft is -1.
            int day= (int) ((currentTime - firstInstallTime) / (24*3600*1000));
            this.setDayLeft(30 - day);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        manager = new TrialManager(context);

        View view = LayoutInflater.from(context).inflate(R.layout.rating_dialog,null);

        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        dialog.setCancelable(false);


        title = (TextView) view.findViewById(R.id.title);
        button1 = (Button) view.findViewById(R.id.button_1);
        button2 = (Button) view.findViewById(R.id.button_2);



    }

    /**
     * set title
     */
    public void setTitle(String text) {
        title.setText(text);
    }


    public void setButtonTitleAndListeners(String text1,  View.OnClickListener buttonListener){
        button1.setText(text1);
        // INVISIBLE hides the second button but keeps its layout space, so the first button stays
        // where it is.
        button2.setVisibility(View.INVISIBLE);

        button1.setOnClickListener(buttonListener);
    }




    /**
     * Shows the dialog while the trial is still running.
     */
    public void show(){

        // showIfNeeded() is evaluated first, so it records the display time even when forceShow is
        // set or dayLeft turns out negative.
        if(manager.showIfNeeded() || forceShow) {

            // Zero still counts as a trial day, so the notice appears on day 30 and stops from day
            // 31.
            if (this.dayLeft >= 0)
                dialog.show();
        }
    }




    /**
     * close dialog
     */
    public void dismiss(){
        dialog.dismiss();
    }


    public int getDayLeft() {
        return dayLeft;
    }

    public void setDayLeft(int dayLeft) {
        this.dayLeft = dayLeft;
    }
}
