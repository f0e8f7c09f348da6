/*
 * Stand-in for com.hanks.lineheightedittext.LineHeightEditText, a library that no package registry
 * here serves: a plain EditText with its constructors, enough for the app's layouts.
 */
package com.hanks.lineheightedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineHeightEditText extends EditText {
    public LineHeightEditText(Context context) {
        super(context);
    }

    public LineHeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineHeightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
