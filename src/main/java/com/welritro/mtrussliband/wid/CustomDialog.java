/*
 * Builds a dialog with no window title whose body is a vertical stack: a title text, a message
 * text, and a row of up to three buttons. Colours, sizes and fonts all come from Styles. The texts
 * take the platform title and message ids, and the buttons take button1 to button3, so other code
 * can find them by those ids. Each button dismisses the dialog before calling the listener from
 * setButtonListener, and with no listener a tap only dismisses.
 */
package com.welritro.mtrussliband.wid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog drawn with the STYLE_DIALOG_* settings. A button shows only when its text is not
 * empty; the one listener receives every button as BUTTON_POSITIVE, BUTTON_NEGATIVE or
 * BUTTON_NEUTRAL.
 */
public class CustomDialog extends Dialog {

    private DialogInterface.OnClickListener listener = null;

    public CustomDialog(Context context, String title, String message, String okText, String cancelText, String termsText) {
        super(context);
        // requestWindowFeature must come before any content is set, which is why it runs first
        // after super.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Styles.STYLE_DIALOG_BACK);

        TextView titleView = text(context, title, Styles.STYLE_DIALOG_HEADER_COLOR, Styles.STYLE_DIALOG_HEADER_BACK,
                Styles.STYLE_DIALOG_HEADER_FONT, Styles.STYLE_DIALOG_HEADER_SIZE);
        titleView.setId(android.R.id.title);
        layout.addView(titleView);
        TextView messageView = text(context, message, Styles.STYLE_DIALOG_TEXT_COLOR, Styles.STYLE_DIALOG_TEXT_BACK,
                Styles.STYLE_DIALOG_TEXT_FONT, Styles.STYLE_DIALOG_TEXT_SIZE);
        messageView.setId(android.R.id.message);
        layout.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Buttons are added in OK, Cancel, Terms order, so a hidden one just lets the others shift
        // left.
        addButton(buttons, okText, BUTTON_POSITIVE, android.R.id.button1);
        addButton(buttons, cancelText, BUTTON_NEGATIVE, android.R.id.button2);
        addButton(buttons, termsText, BUTTON_NEUTRAL, android.R.id.button3);
        layout.addView(buttons);
        setContentView(layout);
    }

    private TextView text(Context context, String text, int color, int background, String font, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setBackgroundColor(background);
        // The int size is taken in scaled pixels, the default unit of setTextSize.
        view.setTextSize(size);
        view.setPadding(20, 20, 20, 20);
        try {
            // An empty font name keeps the default typeface. A null name, or one that is not a
            // loadable asset, throws inside the try and also keeps the default.
            if (font.length() > 0) {
                view.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
            }
        } catch (Exception e) {
        }
        return view;
    }

    private void addButton(LinearLayout buttons, String text, final int which, int id) {
        if (text == null || text.length() == 0) {
            return;
        }
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(text);
        button.setTextColor(Styles.STYLE_DIALOG_BUTTON_TEXT_COLOR);
        button.setBackgroundColor(Styles.STYLE_DIALOG_BUTTON_COLOR);
        button.setTextSize(Styles.STYLE_DIALOG_BUTTON_TEXT_SIZE);
        try {
            if (Styles.STYLE_DIALOG_BUTTON_FONT.length() > 0) {
                button.setTypeface(Typeface.createFromAsset(getContext().getAssets(), Styles.STYLE_DIALOG_BUTTON_FONT));
            }
        } catch (Exception e) {
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, so the listener runs with it already closed and
                // can open another dialog.
                dismiss();
                if (listener != null) {
                    listener.onClick(CustomDialog.this, which);
                }
            }
        });
        // Zero width with weight 1 splits the row evenly; for example, two shown buttons get half
        // the width each.
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public void setButtonListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stretches the shown dialog to the screen's width.
     */
    public void applyLayout() {
        // Setting the width to MATCH_PARENT overrides the default dialog width, while the height
        // still wraps the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
