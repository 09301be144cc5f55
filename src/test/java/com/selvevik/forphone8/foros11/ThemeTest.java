/*
 * Covers themes in two ways. The first test picks the second theme from the settings screen and
 * confirms the dialog. The activity finishes and starts a replacement, which is built from the
 * captured intent after the old one is torn down. It must show the dark toolbar colour, and the
 * reloaded session must hold the new theme path. The second test loads each folder's theme through
 * changeTheme and compares its JSON shape with the first folder's, checking that every leaf is a
 * colour that parses or an asset file present in that folder. Here idle() advances the looper
 * clock by a second rather than only running due tasks.
 */
package com.selvevik.forphone8.foros11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.fragment.setting.ThemeFragment;

import java.time.Duration;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Themes (job 19): choosing one restyles the screens from its theme.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void choosingTheBlackThemeRestartsTheInboxInItsColours() {
        DeviceStores.register();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The default theme's toolbar colour, checked before any choice is made.
        assertEquals(Color.parseColor("#F7F7F7"), toolbarColour(activity));

        activity.findViewById(R.id.imv_setting).performClick();
        idle();
        activity.findViewById(R.id.ll_theme).performClick();
        idle();
        RecyclerView themes = (RecyclerView) activity.findViewById(R.id.rv_theme);
        // findViewHolderForAdapterPosition gives null unless the row is laid out, so the idle
        // before it is needed. Position 1 is the second theme in the list.
        themes.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // Takes the intent the finishing activity started. The old controller is then paused,
        // stopped and destroyed before a new activity is built from that intent.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Color.parseColor("#1C1C1E"), toolbarColour(restarted));

        // Reloading from the application context shows the choice was stored, not only applied to
        // the screen.
        ContextSessionData.init(RuntimeEnvironment.getApplication());
        assertEquals("theme/black/", ContextSessionData.getInstance().theme_path);
    }

    @Test
    public void everyThemeHasTheSameKeysWithColoursOrItsOwnIcons() throws Exception {
        ContextSessionData session = ContextSessionData.getInstance();
        session.changeTheme(ThemeFragment.FOLDER_NAME[0]);
        JSONObject first = session.jsonThemeFile;
        for (String folder : ThemeFragment.FOLDER_NAME) {
            session.changeTheme(folder);
            check(first, session.jsonThemeFile, folder);
            // open throws IOException if the folder has no thumb.jpg, which fails the test; close
            // releases the stream. Folders are joined to file names with no separator, as in
            // "theme/black/" + "thumb.jpg".
            RuntimeEnvironment.getApplication().getAssets().open(folder + "thumb.jpg").close();
        }
    }

    /**
     * Recurses through nested objects, with key counts matching at each level. Keys come from
     * expected, so a key missing in actual throws JSONException. A leaf such as "#1C1C1E" must
     * parse, or Color.parseColor throws IllegalArgumentException. Any other leaf is opened as a
     * file in that folder's assets.
     */
    private static void check(JSONObject expected, JSONObject actual, String folder) throws Exception {
        assertEquals(expected.length(), actual.length());
        for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (expected.get(key) instanceof JSONObject) {
                check(expected.getJSONObject(key), actual.getJSONObject(key), folder);
            } else if (actual.getString(key).startsWith("#")) {
                Color.parseColor(actual.getString(key));
            } else {
                RuntimeEnvironment.getApplication().getAssets().open(folder + actual.getString(key)).close();
            }
        }
    }

    /**
     * Casts the background to ColorDrawable, so a theme that gives this container any other
     * background throws ClassCastException here.
     */
    private static int toolbarColour(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.inbox_toolbar)
                .findViewById(R.id.fl_content_container).getBackground()).getColor();
    }

    private static void idle() {
        // Advances the clock a full second, so delayed tasks run too, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
