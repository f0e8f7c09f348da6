package com.kongzue.tofuture.util;

import java.net.URLEncoder;

/**
 * The fields of a form-encoded request, in the order they are added; toString gives the body.
 */
public class Parameter {

    private final StringBuilder body = new StringBuilder();

    public Parameter add(String key, String value) {
        try {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        return body.toString();
    }
}
