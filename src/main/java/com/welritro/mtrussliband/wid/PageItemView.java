/*
 * Builds one horizontal list row for a LicenseOption. The option's subtype picks the background,
 * the text colours, the alignment and the font from Styles. The row then adds the icon when there
 * is one, and stacks the name and an optional description in a vertical column that fills the
 * remaining width. RecommendedItem is tested before MenuItem, and any other option is drawn as a
 * choice. A choice's background and first text colour follow its pressed flag as read once in the
 * constructor, so the row must be rebuilt to show a new state.
 */
package com.welritro.mtrussliband.wid;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One menu row: choices in the STYLE_MENU_* colours (the _HI ones while pressed), recommended
 * apps in the STYLE_RECO_* colours, labels and headers in the STYLE_OPTIONBOX_* colours.
 */
public class PageItemView extends LinearLayout {

    public LicenseOption option;

    public PageItemView(Activity activity, LicenseOption option) {
        super(activity);
        this.option = option;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The same spacing value pads all four sides and also separates the icon from the text
        // column.
        int padding = Styles.STYLE_HEIGHT_BUTTON_SPACING;
        setPadding(padding, padding, padding, padding);

        int background;
        int textColor;
        int text2Color;
        // These defaults are the choice-row alignment and font; only the MenuItem branch replaces
        // them, so recommended rows keep the menu font and alignment.
        int align = Styles.STYLE_MENU_TEXT_ALIGN;
        String font = Styles.STYLE_MENU_TEXT_FONT;
        if (option instanceof RecommendedItem) {
            background = Styles.STYLE_RECO_BACKGROUND_COLOR;
            textColor = Styles.STYLE_RECO_TEXT1_COLOR;
            text2Color = Styles.STYLE_RECO_TEXT2_COLOR;
        } else if (option instanceof MenuItem) {
            // MenuItem and its subclass MenuListHeader both land here, and both text lines share
            // one colour.
            background = Styles.STYLE_OPTIONBOX_BACKGROUND_COLOR;
            textColor = Styles.STYLE_OPTIONBOX_TEXT_COLOR;
            text2Color = Styles.STYLE_OPTIONBOX_TEXT_COLOR;
            align = Styles.STYLE_OPTIONBOX_TEXT_ALIGN;
            font = Styles.STYLE_OPTIONBOX_TEXT_FONT;
        } else {
            // Pressing changes only the background and the first-line colour; the description
            // colour is the same either way.
            background = option.pressed ? Styles.STYLE_MENU_BACKGROUND_COLOR_HI : Styles.STYLE_MENU_BACKGROUND_COLOR;
            textColor = option.pressed ? Styles.STYLE_MENU_TEXT1_COLOR_HI : Styles.STYLE_MENU_TEXT1_COLOR;
            text2Color = Styles.STYLE_MENU_TEXT2_COLOR;
        }
        setBackgroundColor(background);

        if (option.icon != null) {
            ImageView iconView = new ImageView(activity);
            iconView.setImageBitmap(option.icon);
            iconView.setPadding(0, 0, padding, 0);
            addView(iconView);
        }

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take whatever width the icon leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The typeface stays null when no font is configured or the asset fails to load, because
        // any load exception is swallowed and the row falls back to the default face.
        Typeface typeface = null;
        try {
            if (font.length() > 0) {
                typeface = Typeface.createFromAsset(activity.getAssets(), font);
            }
        } catch (Exception e) {
        }
        texts.addView(text(activity, option.name, textColor, align, typeface, option instanceof MenuListHeader));
        // The description must not be null here; an empty one adds no second line.
        if (option.description.length() > 0) {
            texts.addView(text(activity, option.description, text2Color, align, typeface, false));
        }
    }

    private static TextView text(Activity activity, String text, int color, int align, Typeface typeface, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        // The typeface call is skipped only when there is neither a font nor bold; with a null
        // typeface and bold, the default face is made bold.
        if (typeface != null || bold) {
            view.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
        // ALIGN_CENTER and any unknown value both map to horizontal centring.
        view.setGravity(align == Styles.ALIGN_LEFT ? Gravity.LEFT : align == Styles.ALIGN_RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
        return view;
    }
}
