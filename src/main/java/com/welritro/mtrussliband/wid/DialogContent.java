package com.welritro.mtrussliband.wid;

import com.welritro.mtrussliband.core.MTrussSDK;

/**
 * Splits a dialog text: "[n]" is a line break; with several lines the first is the title,
 * otherwise the title is the app name.
 */
public class DialogContent {

    public String title;
    public String message;

    public DialogContent(String text) {
        String content = text.replace("[n]", "\n");
        // Only the first break splits. For example, "Buy[n]Pay now[n]OK?" gives the title "Buy"
        // and the message "Pay now\nOK?".
        int lineEnd = content.indexOf('\n');
        if (lineEnd >= 0) {
            title = content.substring(0, lineEnd);
            message = content.substring(lineEnd + 1);
        } else {
            title = MTrussSDK.GLO_APP_NAME;
            message = content;
        }
    }
}
