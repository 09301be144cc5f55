/*
 * Exercises the attachment panel's gallery strip in the open conversation and in the new-message
 * sheet, using three images inserted into the media store. attachAndSend carries the shared
 * checks: strip layout, picking a picture into the preview, sending, closing the preview, the
 * empty slot and the system picker; the conversation test then adds the camera header. The
 * permission test shows the strip staying empty until READ_EXTERNAL_STORAGE is granted and the
 * result is delivered to the activity. model reads the load target from each image view's tag, so
 * picture checks compare paths or URIs instead of pixels.
 */
package com.selvevik.forphone8.foros11;

import static com.selvevik.forphone8.foros11.InboxTest.NOW;
import static com.selvevik.forphone8.foros11.InboxTest.app;
import static com.selvevik.forphone8.foros11.InboxTest.picture;
import static com.selvevik.forphone8.foros11.InboxTest.row;
import static com.selvevik.forphone8.foros11.InboxTest.settle;
import static com.selvevik.forphone8.foros11.InboxTest.sms;
import static com.selvevik.forphone8.foros11.InboxTest.start;
import static com.selvevik.forphone8.foros11.InboxTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.android.ex.chips.RecipientEditTextView;
import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.ultility.ReadGalleryUltil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The gallery strip of the attachment panel (job 12), on pictures of the stand-in media store.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * File paths in insertion order; index 2 has the newest DATE_ADDED.
     */
    private final String[] pictures = new String[3];

    @Before
    public void setUp() throws Exception {
        DeviceStores.register();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        sms("5550001", "hi", NOW, 1, 1);
        // DATE_ADDED rises with i, giving 1000, 1001 and 1002, which fixes the newest-first order
        // the strip is checked against.
        for (int i = 0; i < pictures.length; i++) {
            File file = picture("picture" + i + ".png");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            values.put(MediaStore.Images.Media.DATE_ADDED, 1000 + i);
            app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            pictures[i] = file.getPath();
        }
    }

    @Test
    public void inAConversationAStripOrPickerPictureBecomesTheAttachment() throws Exception {
        // Granted before start so the strip can load as soon as the panel opens.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start(1);
        View screen = openConversation(activity);
        attachAndSend(activity, screen);

        // Closes the preview left by attachAndSend before the camera is tried.
        screen.findViewById(R.id.imTabTextClose).performClick();
        // Position 0 is the header row; its camera item starts the capture for a result.
        strip(screen).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_header_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A RESULT_OK with no data intent is enough to show the preview again.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_mms_image).getVisibility());
    }

    @Test
    public void inTheNewMessageSheetAStripOrPickerPictureBecomesTheAttachment() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start(1);
        activity.findViewById(R.id.imv_new_message).performClick();
        settle();
        View sheet = activity.newMessageFragment.getView();
        ((RecipientEditTextView) sheet.findViewById(R.id.edt_contact)).append("5550111,");
        attachAndSend(activity, sheet);
    }

    @Test
    public void withoutThePermissionThePanelAsksAndFillsOnceGranted() throws Exception {
        // Denied before start, so the first tap on the camera button must ask.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start(1);
        View screen = openConversation(activity);
        screen.findViewById(R.id.imv_camera).performClick();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the low 16 bits are compared, where the code sits even when the request was routed
        // through a support fragment.
        assertEquals(ReadGalleryUltil.PERMISSION_REQUEST_CODE, request.requestCode & 0xffff);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(0, strip(screen).getAdapter().getItemCount());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is fed back by hand with result 0, PackageManager.PERMISSION_GRANTED, after
        // which the strip must fill with all three pictures.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        waitUntil(() -> strip(screen).getAdapter().getItemCount() == 3);
    }

    private static View openConversation(MainActivity activity) throws InterruptedException {
        row(activity, 0).performClick();
        waitUntil(() -> activity.messageDetailFragment != null && activity.messageDetailFragment.getView() != null);
        return activity.messageDetailFragment.getView();
    }

    private void attachAndSend(MainActivity activity, View screen) throws Exception {
        screen.findViewById(R.id.imv_camera).performClick();
        // Waits for the asynchronous load: 3 items are one header plus two entries holding three
        // pictures.
        waitUntil(() -> strip(screen) != null && strip(screen).getAdapter().getItemCount() == 3);
        RecyclerView strip = strip(screen);
        settle();
        // Header first, then the pictures newest first, two to an entry.
        assertEquals(0, strip.getAdapter().getItemViewType(0));
        View pair = strip.findViewHolderForAdapterPosition(1).itemView;
        View last = strip.findViewHolderForAdapterPosition(2).itemView;
        // pictures[2] is newest, so entry 1 holds 2 on top and 1 below, and entry 2 holds 0 alone
        // with its bottom image hidden.
        assertEquals(pictures[2], model(pair.findViewById(R.id.im_item_gallery_top)));
        assertEquals(pictures[1], model(pair.findViewById(R.id.im_item_gallery_bottom)));
        assertEquals(pictures[0], model(last.findViewById(R.id.im_item_gallery_top)));
        assertEquals(View.GONE, last.findViewById(R.id.im_item_gallery_bottom).getVisibility());
        // The send button shows send_brown while nothing is attached and no text is typed, and
        // send_green once a picture is picked.
        assertTrue(model(screen.findViewById(R.id.imv_send_btn)).toString().endsWith("send_brown.png"));

        // Picking the lower half of entry 1 attaches pictures[1], loaded from its file URI.
        pair.findViewById(R.id.ll_item_gallery_bottom).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_mms_image).getVisibility());
        assertEquals(Uri.fromFile(new File(pictures[1])), model(screen.findViewById(R.id.imTabTextMms)));
        assertTrue(model(screen.findViewById(R.id.imv_send_btn)).toString().endsWith("send_green.png"));

        EditText input = screen.findViewById(R.id.edt_message_input);
        input.setText("look");
        // Sending an image only shows this toast; the typed text stays in the input, so nothing
        // was sent.
        screen.findViewById(R.id.imv_send_btn).performClick();
        assertEquals("Sending image will be available on next update ...", ShadowToast.getTextOfLatestToast());
        assertEquals("look", input.getText().toString());

        // Closing the preview hides it again before the empty slot is tried.
        screen.findViewById(R.id.imTabTextClose).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_mms_image).getVisibility());
        // The empty lower half of the last entry picks nothing.
        last.findViewById(R.id.ll_item_gallery_bottom).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_mms_image).getVisibility());

        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_header_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The returned document URI is compared as given and is never loaded.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A9");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_mms_image).getVisibility());
        assertEquals(picked, model(screen.findViewById(R.id.imTabTextMms)));
    }

    private static RecyclerView strip(View screen) {
        // May return null before the panel is opened, which is why the wait in attachAndSend
        // checks for null first.
        return screen.findViewById(R.id.rv_gallery);
    }

    /** What Glide was last asked to load into the view. */
    private static Object model(View view) {
        // Reflection on the tag object; the result is whatever was loaded, such as a String path,
        // a Uri or a resource reference.
        return ReflectionHelpers.getField(view.getTag(), "model");
    }
}
