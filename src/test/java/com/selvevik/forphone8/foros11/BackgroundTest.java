/*
 * Robolectric test of the custom background from end to end: it seeds one SMS, serves a generated
 * PNG for a document URI, then drives Settings and Background by clicks and a simulated
 * document-picker result, and checks that an overlay image appears behind the inbox and in the
 * conversation. It then destroys the activity, reloads ContextSessionData from storage to confirm
 * that the URI and the blur radius persisted, restarts, switches the background off and checks
 * that both overlays are empty. The private helpers share the navigation steps and build on
 * InboxTest's static fixtures.
 */
package com.selvevik.forphone8.foros11;

import static com.selvevik.forphone8.foros11.InboxTest.NOW;
import static com.selvevik.forphone8.foros11.InboxTest.app;
import static com.selvevik.forphone8.foros11.InboxTest.row;
import static com.selvevik.forphone8.foros11.InboxTest.settle;
import static com.selvevik.forphone8.foros11.InboxTest.sms;
import static com.selvevik.forphone8.foros11.InboxTest.start;
import static com.selvevik.forphone8.foros11.InboxTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selvevik.forphone8.foros11.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The custom background (job 21): chosen in Settings, Background, drawn behind the inbox and the
 * conversation. Native graphics: after the restart Glide's cache hands the picture back as RGB_565,
 * which the legacy canvas can't draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
    /**
     * No file lies behind this URI; the test registers an input stream supplier for it, so opening
     * it yields the generated PNG.
     */
    private static final Uri PICTURE = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");

    @Test
    public void aPickedPictureShowsBlurredBehindInboxAndConversationWhileOnAndAfterARestart() throws Exception {
        DeviceStores.register();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        sms("5550001", "hi", NOW, 1, 1);
        // A 60 by 30 PNG is encoded once; the supplier builds a new stream on each open because a
        // stream can only be read through once and the picture is opened again after the restart.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(PICTURE, () -> new ByteArrayInputStream(png.toByteArray()));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        // Lets the inbox finish loading its single conversation before any click, so row 0 exists
        // later.
        waitUntil(() -> activity.arrConversation.size() == 1);

        View screen = openBackground(activity);
        screen.findViewById(R.id.ll_choose_image).performClick();
        // The choose-image click must start ACTION_OPEN_DOCUMENT for images; the result carries
        // the read and persistable grant flags that the persisted-permission assert depends on.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICTURE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(PICTURE, app().getContentResolver().getPersistedUriPermissions().get(0).getUri());
        screen.findViewById(R.id.ll_custom_background).performClick();
        // Checks by resource id that the toggle's image switched to the on state.
        assertEquals(R.drawable.switch_on, shadowOf(((ImageView) screen.findViewById(R.id.imv_custom_background)).getDrawable()).getCreatedFromResId());
        SeekBar blur = screen.findViewById(R.id.sb_blur);
        // The listener is called directly after setProgress; the later assert expects this maximum
        // to be stored as a radius of 25.
        blur.setProgress(blur.getMax());
        shadowOf(blur).getOnSeekBarChangeListener().onStopTrackingTouch(blur);
        close(activity, screen);

        // fl_hover holds the inbox's overlay; a non-null drawable there means the blurred
        // background was drawn.
        waitUntil(() -> overlay(activity.findViewById(R.id.fl_hover)) != null);
        row(activity, 0).performClick();
        waitUntil(() -> activity.messageDetailFragment != null && activity.messageDetailFragment.getView() != null
                && overlay(activity.messageDetailFragment.getView()) != null);

        // A restart reads the choice back from the stored settings.
        first.pause().stop().destroy();
        // Re-initialising from the app context makes the following asserts read stored values
        // rather than what the destroyed activity left in memory.
        ContextSessionData.init(app());
        assertEquals(PICTURE.toString(), ContextSessionData.getInstance().backgroundImageUri);
        assertEquals(25, ContextSessionData.getInstance().blurRadius);
        MainActivity restarted = start(1);
        // After the restart the overlay must come back from the stored choice alone, with no
        // picker involved.
        waitUntil(() -> overlay(restarted.findViewById(R.id.fl_hover)) != null);

        screen = openBackground(restarted);
        // This click switches the custom background off again.
        screen.findViewById(R.id.ll_custom_background).performClick();
        close(restarted, screen);
        row(restarted, 0).performClick();
        waitUntil(() -> restarted.messageDetailFragment != null && restarted.messageDetailFragment.getView() != null);
        // Gives any image load still running time to finish before the null checks, so they see
        // the final state.
        Thread.sleep(300);
        settle();
        assertNull(overlay(restarted.findViewById(R.id.fl_hover)));
        assertNull(overlay(restarted.messageDetailFragment.getView()));
    }

    private static View openBackground(MainActivity activity) {
        activity.findViewById(R.id.imv_setting).performClick();
        settle();
        // Settings is found by its tag, while the Background screen is whichever fragment sits in
        // fl_new_message.
        activity.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(R.id.ll_background).performClick();
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_new_message).getView();
    }

    /** Back to Settings, then Done. */
    private static void close(MainActivity activity, View screen) {
        screen.findViewById(R.id.imv_back).performClick();
        settle();
        activity.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView().findViewById(R.id.tv_done).performClick();
        settle();
        // An empty back stack shows that Done closed both Background and Settings.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Each screen root holds its own imv_overlay; a null drawable means no background is shown
     * there.
     */
    private static Object overlay(View root) {
        return ((ImageView) root.findViewById(R.id.imv_overlay)).getDrawable();
    }
}
