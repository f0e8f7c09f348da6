package com.kongzue.tofuture;

import android.app.Application;

public class TFApplication extends Application {
    public static int version = 0;
    /**
     * ReadyActivity.onBackPressed sets this to true. As a static field it holds only for the life
     * of the process.
     */
    public static boolean isSendMail = false;//是否已发信

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
