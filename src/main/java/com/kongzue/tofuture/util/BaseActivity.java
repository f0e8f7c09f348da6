/*
 * Subclasses call onCreate(Bundle, int) in place of the framework's onCreate and fill in the three
 * abstract steps. The other methods are stateless helpers for toasts, sharing, the status bar,
 * unit conversion, animation and the soft keyboard, acting on this activity or its resources.
 */
package com.kongzue.tofuture.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Base of the app's screens: onCreate(Bundle, int) sets the layout, then runs initStyle,
 * initViews, initDatas and setEvent in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any step runs, so listeners created in setEvent can use it as the
     * Context. It is null until then.
     */
    public BaseActivity me;

    /**
     * Views are found before data loads, and events are wired last, so initDatas and setEvent can
     * rely on the fields that initViews filled.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        me = this;
        setContentView(layoutResId);
        initStyle();
        initViews();
        initDatas();
        setEvent();
    }

    public void initStyle() {
    }

    public abstract void initViews();

    public abstract void initDatas();

    public abstract void setEvent();

    public void toast(final Object obj) {
        // Posted to the UI thread so callers on other threads can toast. obj must not be null.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(me, obj.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void log(Object obj) {
        Log.i(">>>", String.valueOf(obj));
    }

    /**
     * Shares text as plain text with whatever app handles ACTION_SEND.
     */
    public void share(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * translucent lets the layout reach under the status bar; darkText asks for dark status bar
     * icons, for light screens.
     */
    public void setTranslucentStatus(boolean translucent, boolean darkText) {
        if (translucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // With darkText false, the system UI flags are left as they are. With true, they are
        // replaced by the light-status-bar flag alone.
        if (darkText) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform defines no status_bar_height dimension.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: 10.3 dp at density 2 gives 20.6 + 0.5 = 21.1, which
        // truncates to 21.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void moveAnimation(View view, String property, float to) {
        moveAnimation(view, property, to, 300);
    }

    public void moveAnimation(View view, String property, float to, long duration) {
        // Animates from the property's current value to the value in to. property names a float
        // setter on the view, such as translationY.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, to);
        animator.setDuration(duration);
        animator.start();
    }

    public int getDisPlayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getDisPlayHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public void setIMMStatus(boolean show, EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Focus comes first, since the keyboard is shown for the focused view.
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
