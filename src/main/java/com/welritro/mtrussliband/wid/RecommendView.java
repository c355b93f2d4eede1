/*
 * Reads a JSON array from the asset mtgal.json, turns each object into a StoreItem, and adds one
 * centred text tile for each item, with the item stored as the tile's tag. Tapping a tile passes
 * its item to handleStoreItem on the context. The context must therefore be an
 * MTrussSDKHandlerGalN, or the click fails with a ClassCastException.
 */
package com.welritro.mtrussliband.wid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welritro.mtrussliband.core.MTrussSDKHandlerGalN;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The gallery: one tile for each game in assets/mtgal.json, laid out in the given orientation.
 * A tap hands the game to the gallery screen's handleStoreItem.
 */
public class RecommendView extends LinearLayout {

    public RecommendView(final Context context, int orientation) {
        super(context);
        setOrientation(orientation);
        try {
            InputStream in = context.getAssets().open("mtgal.json");
            // The \A delimiter makes next() return the whole stream as one token; an empty file
            // throws NoSuchElementException, which the catch below absorbs, leaving no tiles.
            JSONArray games = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.getJSONObject(i);
                final StoreItem item = new StoreItem();
                // optString gives an empty string for a missing key, so absent fields keep
                // StoreItem's empty defaults.
                item.url = game.optString("url");
                item.appId = game.optString("appId");
                item.chanId = game.optString("chanId");
                item.licId = game.optString("licId");
                item.packageName = game.optString("packageName");
                item.appName = game.optString("appName");

                TextView tile = new TextView(context);
                tile.setText(item.appName);
                // The tag lets code holding only the view get the same StoreItem back, which
                // GalleryTest uses to change a tile's url before tapping it.
                tile.setTag(item);
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(10, 20, 10, 20);
                tile.setTextColor(Styles.STYLE_MENU_TEXT1_COLOR);
                tile.setBackgroundColor(Styles.STYLE_MENU_BACKGROUND_COLOR);
                // item is a fresh final local on each pass, so every listener captures its own
                // game.
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MTrussSDKHandlerGalN) context).handleStoreItem(item);
                    }
                });
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 5, 5, 5);
                addView(tile, params);
            }
        } catch (Exception e) {
        }
    }
}
