/*
 * Checks only the form of an email address, against one regular expression.
 */
package com.kongzue.tofuture.util;

import java.util.regex.Pattern;

public class EmailAddressCheckUtil {

    private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * True for a well-formed address: name@domain.tld.
     */
    public static boolean testMail(String address) {
        return MAIL.matcher(address).matches();
    }
}
