package com.solneren.android.core;

import android.content.Context;
import android.widget.EditText;

/**
 * The hidden text field that PDSoftKeyboard opens the soft keyboard on.
 */
public class PDEditText extends EditText {

    public PDEditText(Context context) {
        super(context);
    }
}
