package com.kongzue.tofuture;

import android.app.Application;

import com.kongzue.tofuture.listener.PlaybackListener;

import java.util.Map;

public class TFApplication extends Application {
    public static int version = 0;
    /**
     * ReadyActivity.onBackPressed sets this to true. As a static field it holds only for the life
     * of the process.
     */
    public static boolean isSendMail = false;//是否已发信
    /**
     * The voice letter being played: GuideActivity sets it, MediaPlayerService plays its musicUrl.
     */
    public static Map<String, Object> songInfo;
    /**
     * Told by MediaPlayerService when the letter's audio ends.
     */
    public static PlaybackListener playbackListener;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
