/*
 * Home screen with two buttons, one starting WriteActivity and one GroundActivity. If the static
 * shareRequested flag is set when this screen is created, initDatas clears it. It then hands the
 * current letter's title and share URL from TFApplication.songInfo to the system share sheet, so
 * the flag acts as a one-shot request from another screen.
 */
package com.kongzue.tofuture.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.kongzue.tofuture.R;
import com.kongzue.tofuture.TFApplication;
import com.kongzue.tofuture.util.BaseActivity;

import java.util.Map;

/**
 * Home: opens the writer and the ground. Opened with shareRequested set (GuideActivity's details
 * button), it shares the voice letter once.
 */
public class MainActivity extends BaseActivity {
    /**
     * Static, so the next MainActivity created in this process sees it. initDatas resets it, which
     * limits each request to one share.
     */
    public static boolean shareRequested = false;

    private ImageView btnWrite;
    private ImageView btnGround;

    /**
     * Lint cannot see the super.onCreate call made inside BaseActivity.onCreate(Bundle, int).
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_main);
    }

    @Override
    public void initViews() {
        btnWrite = findViewById(R.id.btn_write);
        btnGround = findViewById(R.id.btn_ground);
    }

    @Override
    public void initDatas() {
        if (shareRequested) {
            shareRequested = false;
            // The audio may have ended, clearing songInfo, while the letter folded back.
            Map<String, Object> songInfo = TFApplication.songInfo;
            if (songInfo != null) {
                // Title and URL are joined by one space, and a missing key prints as "null".
                share(songInfo.get("title") + " " + songInfo.get("shareUrl"));
            }
        }
    }

    @Override
    public void setEvent() {
        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(me, WriteActivity.class));
            }
        });
        btnGround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(me, GroundActivity.class));
            }
        });
    }
}
