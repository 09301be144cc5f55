/*
 * Runs with native graphics so drawn strokes can be read back as pixel colours. panel opens the
 * only conversation and shows the handwriting canvas, stroke sends a down, move and up across the
 * middle of a view, and middle renders a view to a bitmap and reads its centre pixel. The tests
 * follow a blue drawing into the compose area, a green one through the full-screen
 * HandWritingActivity and its result file back to the attachment preview, and a cancelled drawing
 * plus touches on the compose copy, which must record no points.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selvevik.forphone8.foros11.activity.HandWritingActivity;
import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.custom.handwriting.HandWritingCanvas;

import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/**
 * The handwriting panel of a conversation, its full-screen screen and the compose-area replay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandWritingTest {
    /**
     * Expected centre colours after drawing with the blue and the green pen buttons.
     */
    private static final int BLUE = Color.parseColor("#01bafd");
    private static final int GREEN = Color.parseColor("#0bff01");

    @Before
    public void setUp() {
        DeviceStores.register();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        sms("5550001", "hi", NOW - 1000, 1, 1);
    }

    /** Opens the conversation, then the more button and the draw button open the panel. */
    private static View panel(final MainActivity activity) throws InterruptedException {
        row(activity, 0).performClick();
        waitUntil(() -> activity.messageDetailFragment != null && activity.messageDetailFragment.getView() != null);
        final View view = activity.messageDetailFragment.getView();
        // The same view id is clicked twice, because both steps of opening the panel go through
        // one button.
        view.findViewById(R.id.imv_more_and_draw).performClick();
        view.findViewById(R.id.imv_more_and_draw).performClick();
        // A height over 100 means layout has sized the canvas, so a stroke through its middle
        // lands inside it.
        waitUntil(() -> view.findViewById(R.id.hand_writing_canvas) != null
                && view.findViewById(R.id.hand_writing_canvas).getHeight() > 100);
        return view;
    }

    /** A horizontal stroke across the middle of the view. */
    private static void stroke(View canvas) {
        long t = SystemClock.uptimeMillis();
        // x runs through 20%, 50% and 80% of the width at one y, so the stroke crosses the centre
        // pixel that middle samples; event times step by 1 ms.
        float y = canvas.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], canvas.getWidth() * (0.2f + 0.3f * i), y, 0));
        }
    }

    private static int middle(View view) {
        // An ARGB_8888 bitmap the view's size, so the centre pixel keeps the exact stroke colour.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void drawsInTheChosenColourClearsAndReplaysTheSentDrawingInTheComposeArea() throws Exception {
        MainActivity activity = start(1);
        View view = panel(activity);
        HandWritingCanvas canvas = (HandWritingCanvas) view.findViewById(R.id.hand_writing_canvas);
        view.findViewById(R.id.rb_blue).performClick();
        stroke(canvas);
        assertEquals(BLUE, middle(canvas));
        // After a stroke the sent button appears and the full-screen button hides.
        assertEquals(View.VISIBLE, view.findViewById(R.id.im_paint_sent).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.im_paint_top).getVisibility());

        // Clearing wipes the canvas and hides the sent button again.
        view.findViewById(R.id.im_clear_paint).performClick();
        assertNotEquals(BLUE, middle(canvas));
        assertEquals(View.GONE, view.findViewById(R.id.im_paint_sent).getVisibility());

        stroke(canvas);
        // Sending wipes the panel's canvas and shows the drawing in the compose area.
        view.findViewById(R.id.im_paint_sent).performClick();
        assertNotEquals(BLUE, middle(canvas));
        View send = view.findViewById(R.id.imv_send_btn);
        HandWritingCanvas compose = (HandWritingCanvas) view.findViewById(R.id.view_mms_paint);
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_mms_paint).getVisibility());
        // The send button stays disabled through settle and is enabled only once the main looper
        // is advanced by two seconds, after which the compose copy shows the blue line.
        assertFalse(send.isEnabled());
        settle();
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(send.isEnabled());
        assertEquals(BLUE, middle(compose));

        ((EditText) view.findViewById(R.id.edt_message_input)).setText("look");
        // Text plus a drawing still ends in this toast instead of a send.
        send.performClick();
        assertEquals("Sending image will be available on next update ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFullScreenDrawingComesBackAsTheAttachment() throws Exception {
        MainActivity activity = start(1);
        View view = panel(activity);
        view.findViewById(R.id.im_paint_top).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HandWritingActivity.class.getName(), started.getComponent().getClassName());
        // The full-screen screen is started for a result and carries the thread_id extra.
        assertTrue(started.hasExtra("thread_id"));

        // Built from the very intent the panel started, so the screen sees the same extras.
        HandWritingActivity screen = Robolectric.buildActivity(HandWritingActivity.class, started).setup().get();
        settle();
        View canvas = screen.findViewById(R.id.hand_writing_canvas);
        screen.findViewById(R.id.rb_green).performClick();
        stroke(canvas);
        // Done finishes with RESULT_OK and a data extra holding a file path.
        screen.findViewById(R.id.tv_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(result.getStringExtra("data")));
        // Reading at the canvas centre assumes the saved PNG has the canvas's dimensions.
        assertEquals(GREEN, png.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2));

        assertEquals(View.GONE, view.findViewById(R.id.rl_mms_image).getVisibility());
        // Only delivering the result to the main activity shows the attachment preview.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_mms_image).getVisibility());
    }

    @Test
    public void cancelBringsNothingBackAndTheComposeCopyTakesNoTouches() throws Exception {
        MainActivity activity = start(1);
        View view = panel(activity);
        view.findViewById(R.id.im_paint_top).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        HandWritingActivity screen = Robolectric.buildActivity(HandWritingActivity.class, started).setup().get();
        settle();
        stroke(screen.findViewById(R.id.hand_writing_canvas));
        // Cancel finishes with RESULT_CANCELED, and delivering it leaves the preview hidden.
        screen.findViewById(R.id.tv_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, view.findViewById(R.id.rl_mms_image).getVisibility());

        HandWritingCanvas compose = (HandWritingCanvas) view.findViewById(R.id.view_mms_paint);
        // An explicit 200 by 100 layout gives the compose copy a size for the stroke to span.
        compose.layout(0, 0, 200, 100);
        stroke(compose);
        // The compose copy records no points from the stroke.
        assertTrue(compose.arrPointPaint.isEmpty());
    }
}
