/*
 * Reads the integer "RESPONSE_CODE" from a Play billing reply, given either as a Bundle or as an
 * Intent's extras, and checks a purchase's RSA signature against a Base64 public key. Both
 * getResponseCode overloads pass the raw value to toCode, so a missing reply and an unexpected
 * value type both come out as 0. verifyPurchase turns every failure into false instead of
 * throwing.
 */
package com.welritro.mtrussliband.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Reads Play billing answers and checks the signature of a purchase.
 */
public class BillingUtil {

    public static int getResponseCode(Bundle bundle) {
        return toCode(bundle == null ? null : bundle.get("RESPONSE_CODE"));
    }

    public static int getResponseCode(Intent intent) {
        return toCode(intent == null || intent.getExtras() == null ? null : intent.getExtras().get("RESPONSE_CODE"));
    }

    /**
     * Accepts an Integer, or a Long narrowed by a plain cast; null or any other type gives 0.
     */
    private static int toCode(Object code) {
        if (code instanceof Integer) {
            return ((Integer) code).intValue();
        }
        if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        return 0;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the Base64
     * X.509 public key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            if (base64PublicKey == null || base64PublicKey.length() == 0) {
                return false;
            }
            // The key is Base64-decoded and parsed as an X.509 public key; a malformed key throws,
            // and the catch turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // signedData is verified as its UTF-8 bytes; a null signedData or signature also
            // throws, so it gives false.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
