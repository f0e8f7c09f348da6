/*
 * Shows a screen with three buttons: one shares a text from resources, one goes back, and one
 * copies a fixed address to the clipboard. Leaving through the back key or the home button
 * finishes the activity with a hold/back transition and sets TFApplication.isSendMail to true.
 */
package com.kongzue.tofuture.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.kongzue.tofuture.R;
import com.kongzue.tofuture.TFApplication;
import com.kongzue.tofuture.util.BaseActivity;

public class ReadyActivity extends BaseActivity {
    private ImageView btnSendTest;
    private ImageView btnGoHome;
    private ImageView btnShare;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_ready);

        setTranslucentStatus(true, false);
    }

    @Override
    public void initViews() {
        btnSendTest = findViewById(R.id.btn_send_test);
        btnGoHome = findViewById(R.id.btn_goHome);
        btnShare = findViewById(R.id.btn_share);
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void setEvent() {
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(getString(R.string.share_text));
            }
        });

        btnGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Puts the fixed address string on the clipboard and confirms with a toast.
        btnSendTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cmb.setText("letter@mail.example");
                toast("已复制到剪贴板");
            }
        });
    }

    /**
     * Both the system back key and the home button end here, so either way sets isSendMail. It is
     * set after finish(), which only schedules the activity to close.
     */
    @Override
    public void onBackPressed() {
        finish();
        if (Integer.valueOf(Build.VERSION.SDK) > 5) {
            overridePendingTransition(R.anim.hold, R.anim.back);
        }
        TFApplication.isSendMail = true;
    }
}
