package com.welritro.mtrussliband.lib;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of UTF-8 text: the MSISDN in links, the server's replies and the stored options.
 */
public class MsisdnEncoder {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        // NO_WRAP keeps the result on one line, so it can go into a link.
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        // DEFAULT also accepts line-wrapped input. Invalid Base64 throws IllegalArgumentException.
        return new String(Base64.decode(text, Base64.DEFAULT), UTF8);
    }

    /**
     * Decodes a server reply; text that is not Base64 gives "".
     */
    public static String decodeResponse(String text) {
        try {
            return decode(text);
        } catch (Exception e) {
            return "";
        }
    }
}
