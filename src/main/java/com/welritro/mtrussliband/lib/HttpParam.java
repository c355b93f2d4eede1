/*
 * Holds one request name/value pair and joins a list of them into a URL-encoded string. A null
 * value is stored as "", so encoding never receives a null value.
 */
package com.welritro.mtrussliband.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * One name/value pair of a server request.
 */
public class HttpParam {

    private String name;
    private String value;

    public HttpParam(String name, String value) {
        this.name = name;
        this.value = value == null ? "" : value;
    }

    @Override
    public String toString() {
        // The pair is shown raw and unencoded, so this suits logging but not building requests.
        return name + "=" + value;
    }

    /**
     * URL-encoded "a=b&c=d", as a query or a form body.
     */
    public static String buildQuery(List<HttpParam> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (HttpParam param : params) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // URLEncoder uses form encoding, so ("a b", "x&y") becomes "a+b=x%26y". An empty
                // list gives "".
                query.append(URLEncoder.encode(param.name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
        }
        return query.toString();
    }
}
