// Stand-in for the Banner view of com.cesar.materialcomponents (a Material Design banner: a message
// with a left and a right button), which no registry here serves. In a layout it takes its texts
// from android:text (the message), android:negativeButtonText (left) and
// android:positiveButtonText (right).
package com.cesar.materialcomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class Banner extends LinearLayout {

    // Sorted by attribute id, as obtainStyledAttributes wants.
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.positiveButtonText,
            android.R.attr.negativeButtonText};

    private final TextView contentText;
    private final Button leftButton;
    private final Button rightButton;
    private Function0<Unit> leftButtonAction;
    private Function0<Unit> rightButtonAction;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding / 2);

        contentText = new TextView(context);
        addView(contentText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        leftButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        rightButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        buttons.addView(leftButton);
        buttons.addView(rightButton);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        contentText.setText(a.getText(0));
        rightButton.setText(a.getText(1));
        leftButton.setText(a.getText(2));
        a.recycle();

        leftButton.setOnClickListener(v -> {
            if (leftButtonAction != null) leftButtonAction.invoke();
        });
        rightButton.setOnClickListener(v -> {
            if (rightButtonAction != null) rightButtonAction.invoke();
        });
    }

    public void setContentText(CharSequence text) {
        contentText.setText(text);
    }

    public void setLeftButtonAction(Function0<Unit> action) {
        leftButtonAction = action;
    }

    public void setRightButtonAction(Function0<Unit> action) {
        rightButtonAction = action;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }
}
