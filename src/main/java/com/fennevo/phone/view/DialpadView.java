package com.fennevo.phone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fennevo.phone.R;

/**
 * The dialpad: a row with the typed digits and a delete button above twelve keys.
 */
public class DialpadView extends LinearLayout {

    /**
     * Ids of the twelve DialpadKeyButtons, in the order 1-9, 0, *, #.
     */
    public static final int[] DIALPAD_KEY_BUTTON_IDS = new int[] {
            R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
            R.id.nine, R.id.zero, R.id.star, R.id.pound
    };

    public DialpadView(Context context) {
        this(context, null);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialpad, this, true);
    }

    public EditText getDigitsEditText() {
        return findViewById(R.id.digits);
    }

    public ImageButton getDeleteImageButton() {
        return findViewById(R.id.delete);
    }

    /**
     * Shows or hides the row of typed digits; the in-call dialpad has none.
     */
    public void setDigitsVisible(boolean visible) {
        findViewById(R.id.digits_container).setVisibility(visible ? VISIBLE : GONE);
    }
}
