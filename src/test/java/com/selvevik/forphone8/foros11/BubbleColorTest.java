/*
 * Robolectric test of the bubble-colour setting and how the conversation follows it. With two
 * seeded messages in one thread, it opens Settings and Bubble colour, taps a swatch in the picker
 * dialog for the right bubble, confirms, and checks the stored value, the preview and a reload
 * from storage. It then opens the conversation, compares each bubble's background and text colour
 * with ContextSessionData, and finally resets to default. The helpers find the ColorPickerView in
 * the dialog's view tree and read colours from the message list's view holders.
 */
package com.selvevik.forphone8.foros11;

import static com.selvevik.forphone8.foros11.ConversationTest.messages;
import static com.selvevik.forphone8.foros11.ConversationTest.open;
import static com.selvevik.forphone8.foros11.InboxTest.NOW;
import static com.selvevik.forphone8.foros11.InboxTest.app;
import static com.selvevik.forphone8.foros11.InboxTest.settle;
import static com.selvevik.forphone8.foros11.InboxTest.sms;
import static com.selvevik.forphone8.foros11.InboxTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.selvevik.forphone8.foros11.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Bubble colours (job 20) and the bubbles that follow them (job 7): Settings, Bubble colour, a
 * row, the picker, Pick; then the conversation's bubbles; then reset to default.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleColorTest {

    @Test
    public void aPickedColourShowsOnItsSwatchAndOnTheOwnBubblesUntilReset() throws Exception {
        DeviceStores.register();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        // Two messages in the same thread that differ in the fourth argument; the asserts below
        // expect position 0 to take the right-bubble colour and position 1 the left.
        sms("5550001", "hi", NOW - 2000, 1, 1);
        sms("5550001", "hello", NOW - 1000, 2, 1);
        MainActivity activity = start(1);
        // Captured before any change so the test can later show that the left bubble kept its
        // colour.
        int left = ContextSessionData.getInstance().bubble_left_bg_color;

        activity.findViewById(R.id.imv_setting).performClick();
        settle();
        activity.findViewById(R.id.ll_bubble).performClick();
        settle();
        View screen = activity.getSupportFragmentManager().findFragmentByTag("ChangeBubbleColorFragment").getView();
        screen.findViewById(R.id.ll_right_bubble).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup picker = find(dialog.getWindow().getDecorView());
        // The fourth swatch of the picker's sixth child row; the reset assert needs this colour to
        // differ from the default right colour.
        View swatch = ((ViewGroup) picker.getChildAt(5)).getChildAt(3);
        // The colour is read from the swatch's own background before clicking, so the expectation
        // doesn't depend on the palette's values.
        int picked = ((ColorDrawable) swatch.getBackground()).getColor();
        swatch.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(picked, ContextSessionData.getInstance().bubble_right_bg_color);
        assertEquals(picked, ((ColorDrawable) screen.findViewById(R.id.right_bubble_view).getBackground()).getColor());
        // Reloading from storage shows the pick was persisted, not only held in memory.
        ContextSessionData.init(activity);
        assertEquals(picked, ContextSessionData.getInstance().bubble_right_bg_color);

        screen.findViewById(R.id.imv_back).performClick();
        settle();
        activity.findViewById(R.id.tv_done).performClick();
        settle();
        open(activity, 0);
        // The picked colour must reach position 0, while position 1 keeps the left colour captured
        // before the change.
        assertEquals(picked, bubbleColor(activity, 0));
        assertEquals(left, bubbleColor(activity, 1));
        assertEquals(ContextSessionData.getInstance().bubble_right_text_color, textColor(activity, 0));
        assertEquals(ContextSessionData.getInstance().bubble_left_text_color, textColor(activity, 1));

        activity.onBackPressed();
        settle();
        activity.findViewById(R.id.imv_setting).performClick();
        settle();
        activity.findViewById(R.id.ll_bubble).performClick();
        settle();
        screen = activity.getSupportFragmentManager().findFragmentByTag("ChangeBubbleColorFragment").getView();
        screen.findViewById(R.id.ll_reset_to_default).performClick();
        // Reset must change the stored colour away from the pick and repaint the preview at once,
        // with no settle in between.
        assertNotEquals(picked, ContextSessionData.getInstance().bubble_right_bg_color);
        assertEquals(ContextSessionData.getInstance().bubble_right_bg_color,
                ((ColorDrawable) screen.findViewById(R.id.right_bubble_view).getBackground()).getColor());
    }

    /**
     * Depth-first search of the dialog's view tree that returns the first ColorPickerView; with
     * none found it returns null and the test fails on that.
     */
    private static ViewGroup find(View view) {
        if (view instanceof ColorPickerView) return (ViewGroup) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * settle runs first so the list has laid out its holders, because
     * findViewHolderForAdapterPosition returns null for a position that is not bound.
     */
    private static View bubble(MainActivity activity, int position) {
        settle();
        return messages(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ll_message_container);
    }

    private static int bubbleColor(MainActivity activity, int position) {
        // The bubble's background is a GradientDrawable, and the default colour of its colour
        // state list is the fill.
        return ((GradientDrawable) bubble(activity, position).getBackground()).getColor().getDefaultColor();
    }

    private static int textColor(MainActivity activity, int position) {
        settle();
        return ((TextView) messages(activity).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.message_content)).getCurrentTextColor();
    }
}
