package com.welritro.mtrussliband.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welritro.mtrussliband.lib.HttpParam;

import java.util.List;

/**
 * The web payment page of BONTPC, BONEXT and MODEL4. The gateway hands its reply back as the
 * "mtresp" parameter of an address it loads; the reply is processed and reported, and leaving
 * without one reports 107 (cancelled).
 */
public class MTWapGW extends Activity {

    /**
     * Set once a result has been reported, so that onDestroy never reports a second status.
     */
    private boolean replied = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MTrussSDK sdk = MTrussSDK.getInstance();
        List<HttpParam> params = sdk.getParams();
        params.add(new HttpParam("mtpg", "MTruss" + sdk.paramPayment.sBillType));
        // The licence option is appended as it is, after the encoded params, so it must already be
        // in query form.
        String address = "http://" + MTrussSDK.sURLTPC + "?" + HttpParam.buildQuery(params) + "&"
                + sdk.paramPayment.sLicOption;
        MTrussLog.getInstance().LogDebug("TPCURL:" + address);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Addresses without mtresp are the gateway's own pages and load as usual.
                String reply = Uri.parse(url).getQueryParameter("mtresp");
                if (reply == null) {
                    return false;
                }
                // Marked before reporting, so the finish below cannot lead onDestroy to report 107
                // as well.
                replied = true;
                sdk.vUpdateBONTPCStatus(sdk.iProcessWAPGWResp(reply));
                finish();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(address);
    }

    @Override
    public void onDestroy() {
        if (!replied) {
            replied = true;
            // Leaving by Back, or in any other way without a reply, counts as a cancel.
            MTrussSDK.getInstance().vUpdateBONTPCStatus(107);
        }
        super.onDestroy();
    }
}
