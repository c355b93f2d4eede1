/*
 * Each getInstance call wraps the given context in a new instance, and no state is shared between
 * instances. isImageLayout chooses between the two menu layouts by whether the asset
 * "mtheader.png" can be opened. buildLayout builds the plain layout, stacking the icon and app
 * name above the supplied list, and scaleBitmap sizes art to the display width.
 */
package com.welritro.mtrussliband.wid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welritro.mtrussliband.core.MTrussSDK;

/**
 * Fits art to the screen and chooses the menu screen's layout: the art layout when the assets
 * hold header art, else a plain one with the game's icon and name above the menu.
 */
public class BitmapScaler {

    private Context context;

    private BitmapScaler(Context context) {
        this.context = context;
    }

    public static BitmapScaler getInstance(Context context) {
        return new BitmapScaler(context);
    }

    public boolean isImageLayout() {
        try {
            // Only opening the asset matters: the stream is closed at once, and any failure, such
            // as a missing asset, counts as no header art.
            context.getAssets().open("mtheader.png").close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The list view is added as given, so it must not already have a parent, or addView throws.
     */
    public View buildLayout(Activity activity, ListView listView, Drawable icon) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(Styles.STYLE_COLOR_BACKGROUND);
        // The icon and name sit in their own centred block with the game-icon background colour,
        // above the list.
        LinearLayout gameInfo = new LinearLayout(activity);
        gameInfo.setOrientation(LinearLayout.VERTICAL);
        gameInfo.setGravity(Gravity.CENTER);
        gameInfo.setBackgroundColor(Styles.STYLE_GAMEICON_BACKGROUND_COLOR);
        ImageView iconView = new ImageView(activity);
        iconView.setImageDrawable(icon);
        gameInfo.addView(iconView);
        TextView name = new TextView(activity);
        name.setText(MTrussSDK.GLO_APP_NAME);
        name.setTextColor(Styles.STYLE_GAMEICON_TEXT_COLOR);
        gameInfo.addView(name);
        layout.addView(gameInfo);
        layout.addView(listView);
        return layout;
    }

    /**
     * Scales the art to the screen's width, keeping its proportions.
     */
    public static Bitmap scaleBitmap(DisplayMetrics metrics, Bitmap bitmap) {
        int width = metrics.widthPixels;
        // Multiplying before dividing keeps integer precision: a 200x100 bitmap on a
        // 1080-pixel-wide screen gives 100*1080/200 = 540. The minimum of 1 keeps the height from
        // being zero.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
