/*
 * A Runnable that carries a toast message and shows it through the application's toast method when
 * run. The text is resolved once at construction, from a string or a resource id.
 */
package net.ia.iawriter.x.utilities;

import android.content.Context;

import net.ia.iawriter.x.application.WriterApplication;

public class DisplayToast implements Runnable {
    private final Context mContext;
    private String mText;
    private int mLength;

    public DisplayToast(Context context, String text, int length){
        mContext = context;
        mText = text;
        mLength = length;
    }

    public DisplayToast(Context context, int resId, int length) {
        // The resource text is looked up right away, so the context must be valid when the object
        // is built.
        this(context, context.getText(resId).toString(), length);
    }

    @Override
    public void run(){
        // The application context must be a WriterApplication, or the cast throws.
        WriterApplication mApplication = ((WriterApplication) mContext.getApplicationContext());
        mApplication.toast(mText, mLength);
    }
}
