/*
 * Keeps one shared settings object for the whole process. init builds it from the application
 * context: resetToDefault fills every field and loads the default theme, then each stored
 * SharedPreferences value replaces its default, and a different stored theme is loaded from
 * assets. Callers read and write the public fields directly. Nothing is persisted until
 * overwritePrefData runs, which writes all eleven keys; jsonThemeFile is never stored and is
 * always rebuilt from theme_path.
 */
package com.selvevik.forphone8.foros11;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.selvevik.forphone8.foros11.ultility.Ultility;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, shared by every screen and receiver. App.onCreate reads them from
 * SharedPreferences; screens change the fields and call overwritePrefData to store them.
 */
public class ContextSessionData {

    /**
     * Both the constructor and overwritePrefData open this file, so renaming it in only one place
     * would lose every stored setting.
     */
    private static final String PREF_NAME = "ContextSessionData";
    /**
     * Ends in a slash because changeTheme appends theme.json straight onto the folder path.
     */
    private static final String DEFAULT_THEME = "theme/default/";

    private static ContextSessionData instance;

    private Context context;

    /**
     * Asset folder of the current theme (one of ThemeFragment.FOLDER_NAME), and its theme.json.
     */
    public String theme_path;
    public JSONObject jsonThemeFile;

    /**
     * An empty string means no picture was chosen, and BackgroundFragment skips loading in that
     * case.
     */
    public String backgroundImageUri;
    public boolean customBackgroundOn;
    /**
     * Runs from 1 to 25 when set by BackgroundFragment's bar (its progress plus one); the default
     * is 10.
     */
    public int blurRadius;

    public boolean soundOn;
    /**
     * Index into SettingFragment.SOUND_TYPE and SOUND_NAME.
     */
    public int soundIndex;
    public boolean vibrateOn;

    public int bubble_left_bg_color;
    public int bubble_left_text_color;
    public int bubble_right_bg_color;
    public int bubble_right_text_color;

    public static ContextSessionData getInstance() {
        return instance;
    }

    /**
     * Makes a fresh instance from the stored settings, defaults where nothing is stored.
     */
    public static void init(Context context) {
        // A second call replaces the instance, and anyone still holding the old one keeps its old
        // values.
        instance = new ContextSessionData(context.getApplicationContext());
    }

    private ContextSessionData(Context context) {
        this.context = context;
        resetToDefault();
        // Each stored value falls back to what resetToDefault just set, so a missing key keeps its
        // default: on a first launch blurRadius stays 10.
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        backgroundImageUri = pref.getString("backgroundImageUri", backgroundImageUri);
        customBackgroundOn = pref.getBoolean("customBackgroundOn", customBackgroundOn);
        blurRadius = pref.getInt("blurRadius", blurRadius);
        soundOn = pref.getBoolean("soundOn", soundOn);
        soundIndex = pref.getInt("soundIndex", soundIndex);
        vibrateOn = pref.getBoolean("vibrateOn", vibrateOn);
        bubble_left_bg_color = pref.getInt("bubble_left_bg_color", bubble_left_bg_color);
        bubble_left_text_color = pref.getInt("bubble_left_text_color", bubble_left_text_color);
        bubble_right_bg_color = pref.getInt("bubble_right_bg_color", bubble_right_bg_color);
        bubble_right_text_color = pref.getInt("bubble_right_text_color", bubble_right_text_color);
        // resetToDefault loaded the default theme already; only another stored theme is loaded again.
        String storedTheme = pref.getString("theme_path", theme_path);
        if (!storedTheme.equals(theme_path)) {
            changeTheme(storedTheme);
        }
    }

    /**
     * apply writes to disk in the background, but the fields are already current, so readers of
     * getInstance see the changes before the write finishes.
     */
    public void overwritePrefData() {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("theme_path", theme_path)
                .putString("backgroundImageUri", backgroundImageUri)
                .putBoolean("customBackgroundOn", customBackgroundOn)
                .putInt("blurRadius", blurRadius)
                .putBoolean("soundOn", soundOn)
                .putInt("soundIndex", soundIndex)
                .putBoolean("vibrateOn", vibrateOn)
                .putInt("bubble_left_bg_color", bubble_left_bg_color)
                .putInt("bubble_left_text_color", bubble_left_text_color)
                .putInt("bubble_right_bg_color", bubble_right_bg_color)
                .putInt("bubble_right_text_color", bubble_right_text_color)
                .apply();
    }

    /**
     * Sets the theme folder and loads its theme.json; an unreadable file leaves an empty object.
     */
    public void changeTheme(String path) {
        // Set before loading, so a failed load still leaves theme_path naming the requested
        // folder, and that is what gets saved.
        theme_path = path;
        try {
            InputStream in = context.getAssets().open(path + "theme.json");
            // The \A (start of input) delimiter makes next() return the whole stream as one token;
            // an empty file throws and lands in the catch below.
            jsonThemeFile = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
        } catch (Exception e) {
            Ultility.log("can not read theme " + path + ": " + e);
            jsonThemeFile = new JSONObject();
        }
    }

    /**
     * Changes only the fields in memory; a caller must call overwritePrefData to keep the
     * defaults.
     */
    public void resetToDefault() {
        changeTheme(DEFAULT_THEME);
        backgroundImageUri = "";
        customBackgroundOn = false;
        blurRadius = 10;
        soundOn = true;
        soundIndex = 0;
        vibrateOn = true;
        resetBubbleColorsToDefault();
    }

    public void resetBubbleColorsToDefault() {
        bubble_left_bg_color = Color.parseColor("#E5E5EA");
        bubble_left_text_color = Color.BLACK;
        bubble_right_bg_color = Color.parseColor("#007AFF");
        bubble_right_text_color = Color.WHITE;
    }
}
