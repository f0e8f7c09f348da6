/*
 * Shows a splash layout with a translucent status bar, then after two seconds opens MainActivity
 * and closes itself with a fade.
 */
package com.kongzue.tofuture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.kongzue.tofuture.activity.MainActivity;
import com.kongzue.tofuture.util.BaseActivity;

public class FirstActivity extends BaseActivity {
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_first);
        setTranslucentStatus(true, true);
    }

    @Override
    public void initViews() {


    }

    @Override
    public void initDatas() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task can fire after the user has left, so this check keeps a
                // finishing or destroyed activity from starting MainActivity.
                if (!isDestroyed() && !isFinishing()) {
                    startActivity(new Intent(me, MainActivity.class));
                    FirstActivity.this.finish();
                    // Build.VERSION.SDK is a string and is parsed here; the fade-and-hold
                    // transition is applied only when that level is above 5.
                    if (Integer.valueOf(Build.VERSION.SDK) > 5) {
                        overridePendingTransition(R.anim.fade, R.anim.hold);
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void setEvent() {

    }

}
