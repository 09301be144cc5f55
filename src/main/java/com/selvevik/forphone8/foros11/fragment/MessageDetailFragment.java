/*
 * Shows one SMS conversation, chosen by its index in MainActivity's conversation list, and lets
 * the user reply to every number in that conversation. Messages are loaded once into
 * contentMessageData and drawn by MessageAdapter in a reversed RecyclerView, so items inserted at
 * index 0 appear at the bottom. A sent text shows at once as a placeholder row, which the
 * send-result event later swaps for the stored row, and incoming-SMS events prepend any ids not
 * already listed. A bottom panel, opened from the more/draw and camera buttons, hosts a gallery or
 * handwriting fragment; whatever is picked there is previewed above the input and turns the send
 * icon green. EventBus events arrive only between onStart and onStop, and icons and colours come
 * from the theme JSON in ContextSessionData.
 */
package com.selvevik.forphone8.foros11.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.joooonho.SelectableRoundedImageView;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.custom.handwriting.HandWritingCanvas;
import com.selvevik.forphone8.foros11.custom.handwriting.PointPaint;
import com.selvevik.forphone8.foros11.custom.message_item.PreviewLinkView;
import com.selvevik.forphone8.foros11.entity.ItemMessage;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;
import com.selvevik.forphone8.foros11.fragment.morefeature.GalleryFragment;
import com.selvevik.forphone8.foros11.fragment.morefeature.HandWritingFragment;
import com.selvevik.forphone8.foros11.receiver.SmsSendStatusReceiver;
import com.selvevik.forphone8.foros11.receiver.delivery.IncomingSmsReceiver;
import com.selvevik.forphone8.foros11.smsUltils.SMSUltils;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.blurry.Blurry;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both panel callbacks so the gallery and handwriting fragments it creates in
 * updateMoreFeature can hand their picks straight back here.
 */
public class MessageDetailFragment extends BaseFragment implements GalleryFragment.OnSelectedListener, HandWritingFragment.SendHandWritingListener {

    private ImageView imv_overlay;
    private EditText edt_message_input;
    private LinearLayout ll_plugin_container, ll_message_input_bottom_view, ll_content_container;
    private ImageView imv_send_btn, imv_more_and_draw, imv_camera, imvCloseImMms, imvCloseCanvas;

    private RecyclerView rv_message_detail;
    private LinearLayoutManager layoutManager;
    private VerticalOverScrollBounceEffectDecorator overScrollBounceEffectDecorator;
    private MessageAdapter adapter;
    /**
     * Backing list of MessageAdapter. Every insert, remove or replace is followed by the matching
     * notify call, so list indices and adapter positions stay in step.
     */
    private ArrayList<ItemMessage> contentMessageData;

    /**
     * Both animators are set back to null in their onStop callbacks, so a non-null value means an
     * animation is still running and must be cancelled before a new one starts. The first animates
     * the camera button's width; the second animates the panel's height.
     */
    private ViewAnimator moreFeatureAnimator;
    private ViewAnimator currentMoreFeatureBottomViewAnimator;

    private FrameLayout more_feature_view;
    private RelativeLayout rlMmsImage;
    private SelectableRoundedImageView imvMMS;
    private RelativeLayout rlMmsPaint;

    private HandWritingCanvas handWritingCanvas;

    /**
     * The item the panel currently hosts. updateMoreFeature does nothing when asked for the same
     * item again, so a repeated tap does not rebuild the fragment.
     */
    private NewMessageFragment.MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;
    /**
     * Measured once after the first layout and used as the target height whenever the panel opens.
     */
    private float moreFeatureViewHeight;
    private boolean isShowMoreFeature = false;
    /**
     * True while the panel is open. It starts false and is set true in the post-layout runnable
     * just before hideMoreFeatureBottomView(true), so that call passes its guard and collapses the
     * panel.
     */
    private boolean isMoreFeatureModeEnable = false;

    private long threadID;
    private int position;
    private long[] recipient_ids;
    /**
     * Pending scroll-to-newest task, kept so that each new touch on the input can cancel the
     * previous one before scheduling another.
     */
    private Runnable rv_message_detailRunnable;

    private Settings sendSettings;
    private Transaction sendTransaction;

    private String[] numbers;

    /**
     * The camera button's laid-out width, recorded before its width is forced to 0.
     * showMoreFeature animates back to this value.
     */
    private int imv_camera_width;

    /**
     * Asset URIs for the theme icons, filled from the theme JSON in onViewCreated. They stay null
     * if parsing fails before they are set.
     */
    private String imv_more_icon_path, imv_camera_icon_path, imv_camera_selected_icon_path, imv_draw_icon_path, imv_draw_selected_icon_path, imv_send_btn_brown_icon_path, imv_send_btn_green_icon_path;

    /**
     * The position goes into the arguments bundle because onViewCreated reads it back from there
     * as an index into MainActivity.arrConversation.
     */
    public static MessageDetailFragment newInstance(int position) {
        MessageDetailFragment messageDetailFragment = new MessageDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        messageDetailFragment.setArguments(bundle);
        return messageDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in rootView, the field onViewCreated uses for every view lookup.
        rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentMessageData = new ArrayList<>();
        moreFeatureSelectedItem = NewMessageFragment.MORE_FEATURE_SELECTED_ITEM.NONE;
        imv_overlay = rootView.findViewById(R.id.imv_overlay);
        rv_message_detail = rootView.findViewById(R.id.rv_message_detail);
        ll_message_input_bottom_view = rootView.findViewById(R.id.ll_message_input_bottom_view);

        layoutManager = new LinearLayoutManager(getContext());
        // With a reversed layout, adapter position 0 is drawn at the bottom. That is why new
        // messages are added at index 0 and smoothScrollToPosition(0) brings the newest one into
        // view.
        layoutManager.setReverseLayout(true);
        rv_message_detail.setLayoutManager(layoutManager);

        // Wraps the list with an overscroll bounce; its state listener is attached in initEvent.
        overScrollBounceEffectDecorator = new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(rv_message_detail));

        adapter = new MessageAdapter();
        rv_message_detail.setAdapter(adapter);

        ll_plugin_container = rootView.findViewById(R.id.ll_plugin_container);

        imv_camera = rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = rootView.findViewById(R.id.edt_message_input);
        imv_send_btn = rootView.findViewById(R.id.imv_send_btn);

        // Thread id, numbers and recipient ids are copied from the conversation at this index. The
        // index must still be valid in arrConversation when the view is created.
        position = getArguments().getInt("position");
        threadID = ((MainActivity) getActivity()).arrConversation.get(position).threadId;
        numbers = ((MainActivity) getActivity()).arrConversation.get(position).numbers;
        recipient_ids = ((MainActivity) getActivity()).arrConversation.get(position).recipient_ids;

        try {
            // Each returned item is appended at the end and announced with notifyItemInserted. Any
            // item with read == 0 is marked read in the provider as it is added. An exception
            // inside the callback ends the loop silently. If permission is missing, the list stays
            // empty.
            SMSUltils.readMessageContent(getContext(), threadID, false, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessage> data) {
                    try {
                        for (int i = 0; i < data.size(); i++) {
                            contentMessageData.add(data.get(i));
                            adapter.notifyItemInserted(contentMessageData.size() - 1);
                            if (data.get(i).read == 0) {//unseen message
                                SMSUltils.markMessageRead(getContext(), data.get(i).id);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }

        //more feature
        more_feature_view = rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = rootView.findViewById(R.id.ll_bottom_view_container);
        rlMmsImage = rootView.findViewById(R.id.rl_mms_image);
        imvMMS = rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = rootView.findViewById(R.id.imTabTextClose);
        rlMmsPaint = rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = rootView.findViewById(R.id.view_mms_paint);
        // The canvas only replays a drawing received from the handwriting panel, so touch input is
        // turned off.
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = rootView.findViewById(R.id.imTabTextClosePaint);
        isShowMoreFeature = false;
        // Runs after the first layout pass, when widths and heights are real. It records the
        // camera button's natural width and then collapses it to 0. It records the panel's height
        // and then closes the panel instantly, so both start hidden but can be animated back to
        // their measured sizes.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                imv_camera_width = imv_camera.getWidth();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imv_camera.getLayoutParams();
                lp.width = 0;
                imv_camera.setLayoutParams(lp);

                // For example, if the panel lays out at 600 px, moreFeatureViewHeight becomes 600,
                // the quick hide sets it to 0, and a later showMoreFeatureBottomView animates it
                // from 0 to 600.
                moreFeatureViewHeight = more_feature_view.getHeight();
                isMoreFeatureModeEnable = true;
                hideMoreFeatureBottomView(true);
            }
        });

        initSMS();

        initEvent();

        String currentDraft = SMSUltils.getDraft(getContext(), threadID);
        edt_message_input.setText(currentDraft + "");

        ll_content_container = rootView.findViewById(R.id.ll_content_container);
        try {
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("message_detail_fragment");
            String prefixImagePath = "file:///android_asset/" + ContextSessionData.getInstance().theme_path;
            imv_more_icon_path = prefixImagePath + jsonObject.getString("imv_more_icon");
            imv_camera_icon_path = prefixImagePath + jsonObject.getString("imv_camera_icon");
            imv_camera_selected_icon_path = prefixImagePath + jsonObject.getString("imv_camera_selected_icon");
            imv_draw_icon_path = prefixImagePath + jsonObject.getString("imv_draw_icon");
            imv_draw_selected_icon_path = prefixImagePath + jsonObject.getString("imv_draw_selected_icon");
            imv_send_btn_brown_icon_path = prefixImagePath + jsonObject.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = prefixImagePath + jsonObject.getString("imv_send_btn_green_icon");

            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(jsonObject.getString("ll_message_input_bottom_view_bg_color")));


            Glide.with(getContext()).load(imv_more_icon_path).into(imv_more_and_draw);
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });
            // The draft was set before the icon paths were known, so the send icon follows it now.
            updateUI();

            ll_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The custom background is used only when an image URI is stored and the custom-background
        // switch is on.
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("") && ContextSessionData.getInstance().customBackgroundOn) {
            Glide.with(getContext()).load(ContextSessionData.getInstance().backgroundImageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    try {
                        // Scales the image to screen height while keeping its aspect ratio. For
                        // example, with a 1920 px screen and a 1000×2000 image, newWidth = 1920 /
                        // 2000 × 1000 = 960. The scaled bitmap is then blurred off the main thread
                        // into imv_overlay. Any exception, such as a missing context after detach,
                        // is swallowed.
                        int newHeight = Ultility.getScreenHeight(getContext());
                        int newWidth = (int) ((float) newHeight / resource.getHeight() * resource.getWidth());
                        Bitmap bitmapBlur = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                        Blurry.with(getContext()).radius(ContextSessionData.getInstance().blurRadius).async().from(bitmapBlur).into(imv_overlay);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Builds the transaction used for every outgoing SMS in this fragment. It must run before the
     * send button can be pressed, which is why onViewCreated calls it before initEvent.
     */
    private void initSMS() {
        sendSettings = new Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);

        // The transaction broadcasts this explicit intent when a sent SMS reports its status.
        Intent intent = new Intent("com.gambi.imess.free.sms_status");
        sendTransaction.setExplicitBroadcastForSentSms(intent);
    }

    /**
     * Attaches all listeners. It relies on the views, the overscroll decorator and the adapter
     * already being set up in onViewCreated.
     */
    private void initEvent() {
        // The button has two roles. While the camera button is collapsed, a tap only expands it.
        // Once it is expanded, a tap opens the panel if needed and switches it to handwriting.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowMoreFeature) {
                    if (!isMoreFeatureModeEnable) {
                        showMoreFeatureBottomView();
                    }
                    updateMoreFeature(NewMessageFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    showMoreFeature();
                }
            }
        });


        // Opens the panel if it is closed and hosts the gallery there. Tapping again while the
        // gallery is already shown changes nothing, because updateMoreFeature skips a repeated
        // item.
        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(NewMessageFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });

        // Starting to drag the list hides the keyboard.
        rv_message_detail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Ultility.hideKeyboard(getContext(), edt_message_input);
                }
            }
        });

        // Only the move from idle into a drag at either end counts. The keyboard is hidden and
        // focus cleared, so the focus listener can close the panel again the next time the input
        // gains focus.
        overScrollBounceEffectDecorator.setOverScrollStateListener(new IOverScrollStateListener() {
            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
                if (oldState == IOverScrollState.STATE_IDLE && (newState == IOverScrollState.STATE_DRAG_START_SIDE || newState == IOverScrollState.STATE_DRAG_END_SIDE)) {
                    Ultility.hideKeyboard(getContext(), edt_message_input);
                    edt_message_input.clearFocus();
                }
            }
        });

        // Each touch cancels any pending scroll and schedules a new one 500 ms later. Rapid taps
        // therefore scroll to the newest message only once, 500 ms after the last touch.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (rv_message_detailRunnable != null)
                    rv_message_detail.removeCallbacks(rv_message_detailRunnable);
                rv_message_detailRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rv_message_detail.smoothScrollToPosition(0);
                        rv_message_detailRunnable = null;
                    }
                };
                rv_message_detail.postDelayed(rv_message_detailRunnable, 500);
                hideMoreFeature();
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // places the cursor. Gaining focus then closes the panel through the focus
                // listener.
                return false;
            }
        });

        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSendSMS();
            }
        });

        // Only gaining focus acts: the panel closes with the 300 ms animation. Losing focus leaves
        // the panel as it is.
        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    hideMoreFeatureBottomView(false);
            }
        });

        //region Event listener
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            // Dropping the image clears currentUri, so updateUI can turn the send icon back to
            // brown when the text is also empty.
            @Override
            public void onClick(View v) {
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;

                updateUI();
            }
        });
        // Same as closing the image, but for the handwriting preview: arrPointPaint is cleared
        // before the icon refresh.
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;

                updateUI();
            }
        });
        // Every text change refreshes the send icon. This includes programmatic changes, such as
        // restoring the draft and clearing the input after sending.
        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //endregion
    }

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * The checks run in a fixed order: empty input does nothing, no numbers shows a toast, and not
     * being the default SMS app raises the default-app prompt while leaving the text in place. A
     * pending image or drawing shows a toast instead of sending. Only plain text reaches the send
     * branch.
     */
    private void performSendSMS() {
        if (!edt_message_input.getText().toString().equals("")) {
            if (numbers.length == 0) {
                Toast.makeText(getActivity(), "Can not find phone number ...", Toast.LENGTH_LONG).show();
            } else {
                // Sending is allowed only for the default SMS app. The request code identifies the
                // prompt that askForDefaultSmsApp opens.
                if (!SMSUltils.isDefaultSmsApp(getContext())) {
                    SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
                } else {
                    // Each number gets its own message with NO_THREAD_ID, so a conversation with
                    // three numbers produces three separate sends of the same body.
                    if (currentUri == null && arrPointPaint == null && !edt_message_input.getText().toString().equals("")) {
                        //send sms
                        String messageToSend = edt_message_input.getText().toString();
                        for (int i = 0; i < numbers.length; i++) {
                            Message mMessage = new Message(messageToSend, numbers[i]);
                            sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                        }

                        // When there is more than one recipient, a single outbox row holding the
                        // body is also written to the thread for the whole recipient set. With one
                        // recipient nothing is inserted here.
                        if (numbers.length > 1) {
                            //save message into database
                            Calendar cal = Calendar.getInstance();
                            ContentValues values = new ContentValues();
                            values.put(Telephony.TextBasedSmsColumns.BODY, messageToSend);
                            values.put(Telephony.TextBasedSmsColumns.DATE, "" + cal.getTimeInMillis());
                            values.put(Telephony.TextBasedSmsColumns.READ, 1);
                            values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
                            HashSet<String> numbersSet = new HashSet<>();
                            for (int i = 0; i < numbers.length; i++)
                                numbersSet.add(numbers[i]);
                            // The HashSet merges duplicate numbers, so the thread is looked up or
                            // created for the distinct set of recipients.
                            long threadID1 = Utils.getOrCreateThreadId(getContext(), numbersSet);
                            values.put(Telephony.TextBasedSmsColumns.THREAD_ID, threadID1);
                            Uri resultUri = Uri.parse("content://sms");
                            ContentResolver contentResolver = getContext().getContentResolver();
                            contentResolver.insert(resultUri, values);
                        }

                        //create a new row
                        ItemMessage itemMessage = new ItemMessage();
                        // Id -1 marks a local placeholder. The send-result handler swaps it for
                        // the provider row with the same body and a date within 1000 ms. The sent
                        // type shows the bubble without a resend button.
                        itemMessage.id = -1;
                        itemMessage.body = messageToSend;
                        itemMessage.date = System.currentTimeMillis();
                        itemMessage.threadId = threadID;
                        itemMessage.type = ItemMessage.SENT;
                        itemMessage.typeMMS = 2;
                        // The placeholder goes in at index 0, which the reversed layout shows at
                        // the bottom, and the list scrolls there.
                        contentMessageData.add(0, itemMessage);
                        adapter.notifyItemInserted(0);
                        rv_message_detail.smoothScrollToPosition(0);

                        edt_message_input.setText("");

                        // Writing an empty draft means the sent text does not come back as a draft
                        // the next time this thread opens.
                        SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
                    } else {
                        Toast.makeText(getActivity(), "Sending image will be available on next update ...", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The position comes from the resend button, which appears only on your own messages whose
     * type is neither sent nor outbox. Placeholders are created with the sent type, so the row
     * being resent carries its provider id. Unlike performSendSMS, this checks only currentUri
     * before sending.
     */
    private void resendSMS(int position) {
        if (!SMSUltils.isDefaultSmsApp(getContext())) {
            SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
        } else {
            // The stored body is sent again to every number, each as a separate message.
            if (currentUri != null) {
                Toast.makeText(getActivity(), "Sending image will be available on next update ...", Toast.LENGTH_LONG).show();
            } else {
                //send sms
                String messageToSend = contentMessageData.get(position).body;
                for (int i = 0; i < numbers.length; i++) {
                    Message mMessage = new Message(messageToSend, numbers[i]);
                    sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                }

                //delete the old row with id != -1;
                Uri deleteUri = Uri.parse("content://sms/" + contentMessageData.get(position).id);
                // The old provider row is deleted and removed from the list before a fresh
                // placeholder is added at index 0. The retried message therefore moves to the
                // bottom instead of keeping its old place.
                int count = getContext().getContentResolver().delete(deleteUri, null, null);
                Ultility.log(count + " row deleted ...");
                contentMessageData.remove(position);
                adapter.notifyItemRemoved(position);

                edt_message_input.setText("");

                //create a new row with id = -1;
                ItemMessage itemMessage = new ItemMessage();
                itemMessage.id = -1;
                itemMessage.body = messageToSend;
                itemMessage.date = System.currentTimeMillis();
                itemMessage.threadId = threadID;
                itemMessage.type = ItemMessage.SENT;
                itemMessage.typeMMS = 2;
                contentMessageData.add(0, itemMessage);
                adapter.notifyItemInserted(0);
                rv_message_detail.smoothScrollToPosition(0);

                SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
            }
        }
    }

    /**
     * At most one of these is non-null at a time: updateMultiMedia clears arrPointPaint when it
     * sets an image, and sentMedia clears currentUri. Either one being set turns the send icon
     * green and blocks text sending.
     */
    private ArrayList<PointPaint> arrPointPaint;
    private Uri currentUri;

    /**
     * Expands the collapsed camera button from its current width to the measured width over 300 ms
     * and swaps the more icon for the draw icon. Any running width animation is cancelled first,
     * so a half-finished collapse continues from where it stopped.
     */
    private void showMoreFeature() {
        if (!isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }
            edt_message_input.clearFocus();
            isShowMoreFeature = true;
            Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
            moreFeatureAnimator = ViewAnimator.animate(imv_camera)
                    .width(imv_camera.getWidth(), imv_camera_width)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            moreFeatureAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * Resets the panel to NONE, which empties it and restores both icons. It then shrinks the
     * camera button to 0 over 300 ms. The panel height itself is closed separately by the input's
     * focus listener.
     */
    private void hideMoreFeature() {
        if (isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }
            updateMoreFeature(NewMessageFragment.MORE_FEATURE_SELECTED_ITEM.NONE);
            isShowMoreFeature = false;
            Glide.with(getActivity()).load(imv_more_icon_path).dontAnimate().into(imv_more_and_draw);
            moreFeatureAnimator = ViewAnimator.animate(imv_camera)
                    .width(imv_camera.getWidth(), 0)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            moreFeatureAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * Stores the current input text as this thread's draft together with the recipient ids.
     */
    public void saveDraft() {
        String draft = edt_message_input.getText().toString();
        SMSUltils.saveDraft(getContext(), draft, threadID, recipient_ids);
    }

    /**
     * The icon is brown only when there is no drawing, no image and no text; otherwise it is
     * green. The callers are the text watcher, the two close buttons and the two panel callbacks.
     */
    @Override
    public void updateUI() {
        if (arrPointPaint == null && currentUri == null && edt_message_input.getText().toString().equals("")) {
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    /**
     * Registration is paired with onStop, so incoming-SMS and send-result events reach this
     * fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Request code passed to askForDefaultSmsApp from both send paths.
     */
    public static final int REQUEST_DEFAULT_SMS_PERMISSION = 65478;


    private LinearLayout ll_bottom_view_container;


    /**
     * Runs on the main thread for each incoming-SMS event. It re-reads the thread and inserts at
     * index 0 only items whose id is not already in the list, marking unread ones as read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        Ultility.log("onMessageEvent invoked ...");
        try {
            SMSUltils.readMessageContent(getContext(), threadID, true, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessage> data) {
                    try {
                        for (int i = 0; i < data.size(); i++) {
                            int index = -1;
                            // Linear search by id. For example, if the list holds ids 5, 4, 3 and
                            // the read returns 7, 6, 5, then 7 is inserted first and 6 after it.
                            // Since each insert goes to index 0, 6 ends up at index 0 and 5 is
                            // skipped.
                            for (int j = 0; j < contentMessageData.size(); j++) {
                                if (data.get(i).id == contentMessageData.get(j).id) {
                                    index = j;
                                    break;
                                }
                            }
                            if (index < 0) {
                                contentMessageData.add(0, data.get(i));
                                adapter.notifyItemInserted(0);
                                rv_message_detail.smoothScrollToPosition(0);
                                if (data.get(i).read == 0) {//unseen message
                                    SMSUltils.markMessageRead(getContext(), data.get(i).id);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread when a send reports its result. The stored row is read by the
     * event's message id and swapped in for the matching placeholders.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SmsSendStatusReceiver.SmsResultMessageEvent event) {
        Ultility.log("SmsResultMessageEvent id = " + event.messageID);
        try {
            ItemMessage itemMessage = SMSUltils.readAMessageContent(getContext(), event.messageID);
            Ultility.log("item body = " + itemMessage.body);
            for (int i = contentMessageData.size() - 1; i >= 0; i--) {
                // A placeholder matches when its id is -1, its body is equal and its date is
                // within 1000 ms. For example, a placeholder dated 10,000,500 and a stored row
                // dated 10,001,200 differ by 700, so the placeholder is replaced and its view
                // rebound.
                if (contentMessageData.get(i).id == -1 && itemMessage.body.equals(contentMessageData.get(i).body) && Math.abs(itemMessage.date - contentMessageData.get(i).date) <= 1000) {
                    contentMessageData.set(i, itemMessage);
                    adapter.notifyItemChanged(i);
                }
            }
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }

    /**
     * One adapter instance is also the click listener for every resend button. Each button carries
     * its holder as a tag, so a click can find its current row.
     */
    private class MessageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageVH(LayoutInflater.from(getContext()).inflate(R.layout.item_message_detail_layout, parent, false));
        }

        /**
         * Your own messages are aligned END with a 100 dp start margin and a 20 dp end margin;
         * others are mirrored. All rows get 7 dp top and bottom. The whole bind is wrapped in a
         * try block, so an exception stops binding silently part-way through.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            try {
                MessageVH messageVH = (MessageVH) holder;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) messageVH.fl_message_container.getLayoutParams();

                // Margins are converted from dp, so on a 3× screen the 100 dp side becomes 300 px.
                int startMargin = 0, endMargin = 0, topMargin = Ultility.dpToPx(getContext(), 7), bottomMargin = Ultility.dpToPx(getContext(), 7);
                if (contentMessageData.get(position).isMe()) {
                    layoutParams.gravity = Gravity.END;
                    startMargin = Ultility.dpToPx(getContext(), 100);
                    endMargin = Ultility.dpToPx(getContext(), 20);

                    Ultility.log("my type == " + contentMessageData.get(position).type);

                    //set text color
                    messageVH.message_content.setTextColor(ContextSessionData.getInstance().bubble_right_text_color);
                    messageVH.message_content.setUrlModeColor(Color.parseColor("#007aff"));
                    messageVH.preview_link.setColor("#ffffff");

                    // Any type other than sent and outbox on your own message shows the failed
                    // background and a resend button.
                    if (contentMessageData.get(position).type == ItemMessage.SENT || contentMessageData.get(position).type == ItemMessage.OUTBOX) {
                        messageVH.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_background);
                        // The background must be a shape drawable for this cast to work. Its fill
                        // is then set to the theme's bubble colour.
                        GradientDrawable gradientDrawable = (GradientDrawable) messageVH.ll_message_container.getBackground();
                        gradientDrawable.setColor(ContextSessionData.getInstance().bubble_right_bg_color);
                        messageVH.imv_resend.setVisibility(View.GONE);
                    } else {
                        messageVH.imv_resend.setVisibility(View.VISIBLE);
                        // The tag holds the holder rather than the bound position, because
                        // insertions at index 0 shift positions after binding. onClick reads
                        // getAdapterPosition at click time instead.
                        messageVH.imv_resend.setTag(messageVH);
                        messageVH.imv_resend.setOnClickListener(this);
                        messageVH.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_fail_background);
                    }
                } else {
                    messageVH.imv_resend.setVisibility(View.GONE);
                    layoutParams.gravity = Gravity.START;
                    startMargin = Ultility.dpToPx(getContext(), 20);
                    endMargin = Ultility.dpToPx(getContext(), 100);

                    //set text color
                    messageVH.message_content.setTextColor(ContextSessionData.getInstance().bubble_left_text_color);
                    messageVH.message_content.setUrlModeColor(Color.parseColor("#007aff"));
                    messageVH.preview_link.setColor("#000000");

                    messageVH.ll_message_container.setBackgroundResource(R.drawable.message_detail_text_background);
                    GradientDrawable gradientDrawable = (GradientDrawable) messageVH.ll_message_container.getBackground();
                    gradientDrawable.setColor(ContextSessionData.getInstance().bubble_left_bg_color);
                }
                //set message content
                messageVH.message_content.setAutoLinkText("" + contentMessageData.get(position).body);
                layoutParams.setMargins(startMargin, topMargin, endMargin, bottomMargin);
                //region preview link
                String message = "";
                // Only the first URL in the body gets a preview. When nothing matches, message
                // stays empty and the preview view is hidden.
                Matcher matcher = urlPattern.matcher(contentMessageData.get(position).body);
                if (matcher.find()) {
                    int matchStart = matcher.start(1);
                    int matchEnd = matcher.end();
                    // now you have the offsets of a URL match
                    message = contentMessageData.get(position).body.substring(matchStart, matchEnd);
                }

                if (!message.equals("")) {
                    messageVH.preview_link.setVisibility(View.VISIBLE);
                    // When the preview finishes loading, the list is invalidated so the row is
                    // redrawn with its content. Any exception there is ignored.
                    messageVH.preview_link.makePreview(message, new PreviewLinkView.OnPreviewLoadCompleteCallback() {
                        @Override
                        public void onPreviewCompleteListener() {
                            try {
                                rv_message_detail.invalidate();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    messageVH.preview_link.setVisibility(View.GONE);
                }
                //endregion
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return contentMessageData.size();
        }

        /**
         * Only the resend button's id is handled.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imv_resend:
                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
                    // The adapter position is read at click time, so it matches the row's place in
                    // contentMessageData even after later inserts.
                    int position = holder.getAdapterPosition();
                    resendSMS(position);
                    break;
            }
        }
    }

    /**
     * Link handling is set up once per created holder, not on each bind, so recycled rows keep a
     * single listener.
     */
    private class MessageVH extends RecyclerView.ViewHolder {

        AutoLinkTextView message_content;
        FrameLayout fl_message_container;
        ImageView imv_resend;
        PreviewLinkView preview_link;
        LinearLayout ll_message_container;

        public MessageVH(View itemView) {
            super(itemView);

            message_content = itemView.findViewById(R.id.message_content);
            message_content.addAutoLinkMode(AutoLinkMode.MODE_URL);
            message_content.enableUnderLine();
            message_content.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    //handle click here
                    if (autoLinkMode == AutoLinkMode.MODE_URL) {
                        try {
                            String urlString = matchedText.trim();
                            Uri webpage = Uri.parse(urlString);
                            Ultility.log("match text = " + urlString);
                            // The prefix check is case-sensitive, and only the two listed prefixes
                            // count as already having a scheme.
                            if (!(urlString.startsWith("http://") || urlString.startsWith("https://"))) {
                                webpage = Uri.parse("http://" + urlString);
                                Ultility.log("vao day ...");
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });

            fl_message_container = itemView.findViewById(R.id.fl_message_container);
            imv_resend = itemView.findViewById(R.id.imv_resend);
            preview_link = itemView.findViewById(R.id.preview_link);
            ll_message_container = itemView.findViewById(R.id.ll_message_container);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region more feature
    private void showMoreFeatureBottomView() {
        // Any running panel animation is cancelled first, so an interrupted hide stops shrinking.
        // The panel then opens only if it was closed.
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;
            Ultility.hideKeyboard(getContext(), edt_message_input);
            edt_message_input.clearFocus();
            // Starts from the panel's current height rather than 0. For example, if a hide was
            // cancelled at 250 px, the panel grows from 250 to the stored height over 300 ms.
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view)
                    .height(more_feature_view.getHeight(), moreFeatureViewHeight)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * isQuick gives a zero-length animation, which the post-layout runnable uses to start with the
     * panel closed. Otherwise the panel collapses from its current height over 300 ms.
     */
    private void hideMoreFeatureBottomView(boolean isQuick) {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view)
                    .height(more_feature_view.getHeight(), 0)
                    .duration(isQuick ? 0 : 300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();
        }
    }

    /**
     * CAMERA and HAND_WRITING each replace the panel content with a new fragment that has this
     * fragment as its listener, then set the matching selected icon. The other button gets its
     * unselected icon.
     */
    private void updateMoreFeature(NewMessageFragment.MORE_FEATURE_SELECTED_ITEM selectedItem) {
        if (moreFeatureSelectedItem != selectedItem) {
            moreFeatureSelectedItem = selectedItem;
            switch (moreFeatureSelectedItem) {
                case CAMERA:
                    GalleryFragment galleryFragment = GalleryFragment.newInstance();
                    galleryFragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, galleryFragment).commit();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                    break;
                case HAND_WRITING:
                    HandWritingFragment handWritingFragment = HandWritingFragment.newInstance();
                    handWritingFragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, handWritingFragment).commit();
                    Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
                    break;
                case NONE:
                    // NONE clears the panel's child views and restores both unselected icons.
                    more_feature_view.removeAllViews();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
                    break;
            }
        }
    }

    /**
     * Gallery picks go through the same path as images from the handwriting panel.
     */
    @Override
    public void onSelected(Uri uri, boolean isImage) {
        updateMultiMedia(uri, isImage);
    }

    private boolean isImage;

    /**
     * Shows the drawing preview and hides any image preview. The points are held in arrPointPaint,
     * and the icon is refreshed at the end.
     */
    @Override
    public void sentMedia(ArrayList<PointPaint> arrayList, int imageID) {
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        currentUri = null;
        arrPointPaint = arrayList;
        //disable imv_send_btn while animation is running.
        imv_send_btn.setEnabled(false);
        // The points are given to the canvas before paintImage starts the replay. The send button
        // is enabled again only when the canvas reports that the replay has ended.
        handWritingCanvas.setArrPointPaint(arrayList);
        handWritingCanvas.paintImage(imageID, new HandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });

        updateUI();
    }

    /**
     * An image sent from the handwriting panel is always treated as an image.
     */
    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri, true);
    }

    /**
     * A null uri changes nothing except the icon refresh. A non-null uri replaces any drawing and
     * shows the image preview frame.
     */
    private void updateMultiMedia(Uri uri, boolean isImage) {
        if (uri != null) {
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            arrPointPaint = null;
            // The picture is loaded only for images, so a non-image uri shows the frame without
            // loading new content into it.
            if (isImage)
                Glide.with(getContext()).load(uri).into(imvMMS);
            this.isImage = isImage;

        }

        updateUI();
    }

    //endregion more feature
}
