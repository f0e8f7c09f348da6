package com.kongzue.tofuture.listener;

import org.json.JSONObject;

public interface ResponseListener {
    /**
     * Gets the answer as (json, null), or (null, error) when the request or the parse failed.
     */
    public void onResponse(JSONObject main, Exception error);
}
