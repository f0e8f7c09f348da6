/*
 * Sends a message's toString to the Android debug log only when DialogPlugin.isDebug is true.
 */
package com.kongzue.dialog.util;

import com.kongzue.dialog.DialogPlugin;

public class Log {
    public static void println(Object msg) {
        if (DialogPlugin.isDebug) {
            android.util.Log.d("kongzue.dialog>>>", msg.toString());
        }
    }
}
