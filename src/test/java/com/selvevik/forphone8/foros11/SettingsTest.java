/*
 * Drives MainActivity's settings screen under Robolectric. It opens the screen from the inbox
 * toolbar, turns sound and vibrate off, picks a sound in the chooser dialog, resets to defaults,
 * then leaves through the theme screen and Done. After each group of changes it calls
 * ContextSessionData.init on the activity again, so the session fields it checks are the values
 * read back from storage, not what the screen shows. The main looper is run by hand after each
 * step that posts work. Without that, the fragment lookups and labels below would still show the
 * old state.
 */
package com.selvevik.forphone8.foros11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.fragment.setting.SettingFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Settings (job 18) through the inbox toolbar's settings button, and back on an empty stack
 * (job 15).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsAreStoredAndReadBackOnANewStart() {
        // Called before buildActivity so it is already in place when MainActivity starts.
        DeviceStores.register();
        // Gives every data source an empty MediaInfo, so ShadowMediaPlayer accepts whatever sound
        // the app sets instead of throwing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, so the preview check can ask whether the
        // newest one is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.imv_setting).performClick();
        // Runs the pending fragment transaction; before that, findFragmentByTag would find no
        // SettingFragment.
        idle();
        View settings = activity.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView();
        // A fresh start shows sound on. Each of the two row taps below must flip only its own
        // switch image.
        assertEquals(R.drawable.switch_on, drawableOf(settings, R.id.imv_sound));

        settings.findViewById(R.id.ll_sound).performClick();
        settings.findViewById(R.id.ll_vibrate).performClick();
        assertEquals(R.drawable.switch_off, drawableOf(settings, R.id.imv_sound));
        assertEquals(R.drawable.switch_off, drawableOf(settings, R.id.imv_vibrate));

        // The chooser previews a tapped sound; only Set Sound stores it.
        settings.findViewById(R.id.ll_sound_type).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(3);
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Before the positive button the label keeps SOUND_NAME[0]. After the button and an idle
        // it reads SOUND_NAME[3], the index of the row tapped.
        assertEquals(SettingFragment.SOUND_NAME[0], textOf(settings, R.id.tv_current_sound));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SettingFragment.SOUND_NAME[3], textOf(settings, R.id.tv_current_sound));

        // Re-reads the session, so the three checks see what was stored: sound off, vibrate off
        // and index 3.
        ContextSessionData.init(activity);
        assertFalse(ContextSessionData.getInstance().soundOn);
        assertFalse(ContextSessionData.getInstance().vibrateOn);
        assertEquals(3, ContextSessionData.getInstance().soundIndex);

        settings.findViewById(R.id.ll_reset_to_default).performClick();
        assertEquals(R.drawable.switch_on, drawableOf(settings, R.id.imv_vibrate));
        assertEquals(SettingFragment.SOUND_NAME[0], textOf(settings, R.id.tv_current_sound));
        // A second init shows the reset reached storage as well as the screen: true, true and 0.
        ContextSessionData.init(activity);
        assertTrue(ContextSessionData.getInstance().soundOn);
        assertTrue(ContextSessionData.getInstance().vibrateOn);
        assertEquals(0, ContextSessionData.getInstance().soundIndex);

        // Back from the theme screen, then Done, leaves the inbox with its own toolbar.
        settings.findViewById(R.id.ll_theme).performClick();
        idle();
        activity.onBackPressed();
        settings.findViewById(R.id.tv_done).performClick();
        // idleFor advances the looper clock by a second, so delayed work posted by Done also runs;
        // idle() alone runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_toolbar).getVisibility());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // With the back stack empty, back finishes the activity instead of popping a fragment.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the resource id the ImageView's drawable was created from, through its Robolectric
     * shadow, so switch states compare as R.drawable ids.
     */
    private static int drawableOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
