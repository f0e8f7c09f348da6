/*
 * Declares a single-method callback that receives a failure as an Exception.
 */
package com.kongzue.tofuture.listener;

public interface ErrorListener {
    public void onErrorResponse(Exception error);
}
