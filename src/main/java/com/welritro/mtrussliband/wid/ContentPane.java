/*
 * A vertical pane that fills its parent, painted with the screen's background colour, showing the
 * asset "mtbanner.png" fitted inside it. If the banner cannot be opened or decoded, the error is
 * swallowed and the pane stays empty apart from its colour.
 */
package com.welritro.mtrussliband.wid;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

/**
 * The second pane of the split screen: the banner art on the screen's background colour.
 */
public class ContentPane extends LinearLayout {

    public ContentPane(Context context, int orientation) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Styles.STYLE_COLOR_BACKGROUND);
        try {
            ImageView banner = new ImageView(context);
            InputStream in = context.getAssets().open("mtbanner.png");
            // BitmapDrawable decodes the stream with the resources' density, so the bitmap is
            // sized for this screen.
            banner.setImageBitmap(new BitmapDrawable(context.getResources(), in).getBitmap());
            in.close();
            // CENTER_INSIDE shrinks the banner so it fits whole, never enlarging or cropping it.
            banner.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
        }
    }
}
