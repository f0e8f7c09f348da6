package com.kongzue.tofuture.util;

public class AppConstants {
    /**
     * The app's WeChat id and secret: placeholders, as the real ones are the app owner's.
     */
    public static String appId = "wx0000000000000000";
    public static String appSecret = "00000000000000000000000000000000";
    /**
     * What the pending WeChat payment is for; "" until a payment is started.
     */
    public static String productType = "";
}
