/*
 * Holds process-wide static settings for colours, fonts, alignment and behaviour flags, which
 * views such as PageItemView read when they are built. It also holds a table of texts for each
 * language. setLangPack loads a properties asset into a static map, setDefaultLang switches the
 * current language only to a loaded pack, and getText looks a key up in the current pack and then
 * in English. Because the settings are mutable statics, a change reaches only views built
 * afterwards and lasts for the rest of the process.
 */
package com.welritro.mtrussliband.wid;

import android.content.Context;
import android.graphics.Color;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

/**
 * The look and behaviour settings that GameSMT.vSetupStyles fills, and the language packs
 * (assets mtlang_&lt;lang&gt;.properties) that give the screens their texts.
 */
public class Styles {

    /**
     * Text alignment codes compared by PageItemView; any value other than left or right centres
     * the text.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    /**
     * Splash alignment uses its own code scale, so these reuse 0 and 1 independently of the text
     * codes.
     */
    public static final int ALIGN_SPLASH_CENTER_SCALE = 0;
    public static final int ALIGN_SPLASH_BOTTOM_RIGHT = 1;
    public static final int STYLE_TYPE_BUTTON = 1;

    public static int ALIGN_SPLASH = ALIGN_SPLASH_CENTER_SCALE;

    public static boolean AUTO_CONSUME_FREE_TRIAL = false;
    public static boolean SHOW_MTHANDLER_DURING_TRIAL = true;
    public static String STYLE_UI_PROVIDER = "DEFAULT";
    public static boolean IS_GAME_MTRUSS_CONTROLLED = false;
    public static boolean MTRUSS_SEND_PAYMENT_CONFIRM_BY_SMS = false;
    public static boolean STYLE_DISPLAY_GAMEICON = true;
    public static boolean STYLE_MENU_SHOW_EXIT = false;
    public static boolean ANDROID_CONNECTION_FORCE_DATA = false;
    public static boolean STYLE_DISPLAY_INVALID_NETWORK_ITEMS = false;

    public static int STYLE_COLOR_BACKGROUND = Color.WHITE;
    public static int STYLE_HEIGHT_BUTTON_SPACING = 15;
    public static int STYLE_MENU_DIVIDER_HEIGHT = 5;
    public static int STYLE_SPLASH_COLOR_BACKGROUND = Color.BLACK;
    public static int STYLE_HEADERIMG_ALIGN = ALIGN_CENTER;
    public static int STYLE_HEADERIMG_BACKGROUND_COLOR = Color.WHITE;
    public static int STYLE_GAMEICON_BACKGROUND_COLOR = Color.BLACK;
    public static int STYLE_GAMEICON_TEXT_COLOR = Color.WHITE;
    public static int STYLE_OPTIONBOX_BACKGROUND_COLOR = Color.TRANSPARENT;
    public static int STYLE_OPTIONBOX_TEXT_COLOR = Color.WHITE;
    public static int STYLE_OPTIONBOX_TEXT_ALIGN = ALIGN_CENTER;
    /**
     * An empty font name keeps the default typeface; PageItemView hands a non-empty one to
     * Typeface.createFromAsset as an asset path.
     */
    public static String STYLE_OPTIONBOX_TEXT_FONT = "";
    public static int STYLE_MENU = STYLE_TYPE_BUTTON;
    public static int STYLE_MENU_BACKGROUND_COLOR = Color.DKGRAY;
    public static int STYLE_MENU_BACKGROUND_COLOR_HI = Color.GRAY;
    public static int STYLE_MENU_TEXT_ALIGN = ALIGN_CENTER;
    public static String STYLE_MENU_TEXT_FONT = "";
    public static int STYLE_MENU_TEXT1_COLOR = Color.WHITE;
    public static int STYLE_MENU_TEXT1_COLOR_BORDER = Color.WHITE;
    public static int STYLE_MENU_TEXT1_COLOR_HI = Color.WHITE;
    public static int STYLE_MENU_TEXT1_COLOR_HI_BORDER = Color.WHITE;
    public static int STYLE_MENU_TEXT2_COLOR = Color.DKGRAY;
    public static int STYLE_MENU_TEXT3_COLOR = Color.GRAY;
    public static boolean STYLE_MENU_LINK_ALT = false;
    public static int STYLE_FOOTERIMG_BACKGROUND_COLOR = Color.DKGRAY;
    public static int STYLE_FOOTERIMG_ALIGN = ALIGN_CENTER;
    public static int STYLE_RECO_BACKGROUND_COLOR = Color.LTGRAY;
    public static int STYLE_RECO_TEXT1_COLOR = Color.BLACK;
    public static int STYLE_RECO_TEXT2_COLOR = Color.DKGRAY;
    public static int STYLE_RECO_TEXT3_COLOR = Color.GRAY;
    public static boolean STYLE_DIALOG_CUSTOM = false;
    public static int STYLE_DIALOG_HEADER_COLOR = Color.BLACK;
    public static int STYLE_DIALOG_HEADER_BACK = Color.WHITE;
    public static String STYLE_DIALOG_HEADER_FONT = "";
    public static int STYLE_DIALOG_HEADER_SIZE = 20;
    public static int STYLE_DIALOG_TEXT_COLOR = Color.DKGRAY;
    public static int STYLE_DIALOG_TEXT_BACK = Color.WHITE;
    public static String STYLE_DIALOG_TEXT_FONT = "";
    public static int STYLE_DIALOG_TEXT_SIZE = 16;
    public static int STYLE_DIALOG_BUTTON_COLOR = Color.BLUE;
    public static int STYLE_DIALOG_BUTTON_TEXT_COLOR = Color.WHITE;
    public static String STYLE_DIALOG_BUTTON_FONT = "";
    public static int STYLE_DIALOG_BUTTON_TEXT_SIZE = 14;
    public static int STYLE_DIALOG_BACK = Color.WHITE;

    /**
     * getText falls back to English when this language has no loaded pack or its pack lacks the
     * key.
     */
    public static String MTRUSS_LANG_TEXT_CURRENT = "en";

    /**
     * Maps a language code to its loaded texts and lasts for the process; loading the same code
     * again replaces its pack.
     */
    private static HashMap<String, Properties> langPacks = new HashMap<String, Properties>();

    /**
     * Loads the texts of lang from its asset; false when there is none.
     */
    public static boolean setLangPack(String lang, Context context) {
        try {
            // The asset name is built from the code, so "fr" opens mtlang_fr.properties.
            InputStream in = context.getAssets().open("mtlang_" + lang + ".properties");
            Properties texts = new Properties();
            // Reading through a UTF-8 Reader lets the file hold non-Latin text without escapes.
            texts.load(new InputStreamReader(in, "UTF-8"));
            in.close();
            langPacks.put(lang, texts);
            return true;
        } catch (Exception e) {
            // The map is only updated after a successful load, so a missing or unreadable asset
            // leaves any earlier pack for this code in place.
            return false;
        }
    }

    /**
     * Makes a loaded language current; false when it is not loaded.
     */
    public static boolean setDefaultLang(String lang) {
        // Checking loaded packs first keeps the current language pointing at a pack that exists.
        if (!langPacks.containsKey(lang)) {
            return false;
        }
        MTRUSS_LANG_TEXT_CURRENT = lang;
        return true;
    }

    /**
     * The current language's text for key, else the English one, else "".
     */
    public static String getText(String key) {
        // Example: with "fr" current and missing a key that "en" has, the English text comes back;
        // if neither has it, or English was never loaded, the result is "" rather than null.
        Properties texts = langPacks.get(MTRUSS_LANG_TEXT_CURRENT);
        if (texts != null && texts.getProperty(key) != null) {
            return texts.getProperty(key);
        }
        texts = langPacks.get("en");
        if (texts != null && texts.getProperty(key) != null) {
            return texts.getProperty(key);
        }
        return "";
    }
}
