/*
 * Drives a slide-up sheet for composing a new text message: a recipient chip field with
 * phone-contact suggestions, a message box, and a panel below them that can hold a gallery picker
 * or a handwriting pad. onViewCreated must run initSMS, initView, initEvent, initData and
 * doWithData in that order, because each later step reads view fields or icon paths set by an
 * earlier one. Colors and icon paths come from the theme JSON held in ContextSessionData. Shared
 * flags tie the parts together: isShowMoreFeature for the expanded camera button,
 * isMoreFeatureModeEnable for the open bottom panel, moreFeatureSelectedItem for the panel's
 * content, and currentUri or arrPointPaint for the single pending attachment. updateUI recolors
 * the send button from that state, and performSendSMS sends plain text through one shared
 * Transaction per recipient.
 */
package com.selvevik.forphone8.foros11.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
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
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.custom.handwriting.HandWritingCanvas;
import com.selvevik.forphone8.foros11.custom.handwriting.PointPaint;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;
import com.selvevik.forphone8.foros11.fragment.morefeature.GalleryFragment;
import com.selvevik.forphone8.foros11.fragment.morefeature.HandWritingFragment;
import com.selvevik.forphone8.foros11.smsUltils.SMSUltils;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageFragment extends BaseFragment
        implements GalleryFragment.OnSelectedListener, HandWritingFragment.SendHandWritingListener {

    private String imv_more_icon_path;
    /**
     * Says what fills the more-feature panel; updateMoreFeature acts only when this value changes,
     * so re-selecting the current item does nothing.
     */
    public enum MORE_FEATURE_SELECTED_ITEM {
        CAMERA(1),
        HAND_WRITING(2),
        NONE(0);

        int id;
        MORE_FEATURE_SELECTED_ITEM(int id) {
            this.id = id;
        }
    }



    /**
     * Takes no arguments; all setup waits until the view exists in onViewCreated.
     */
    public static NewMessageFragment newInstance() {
        NewMessageFragment fragment = new NewMessageFragment();
        return fragment;
    }
    private View divider;

    private FrameLayout fl_content_container;

    private LinearLayout ll_message_input_bottom_view, ll_recipient;

    private TextView tv_new_message_title, tv_recipient_to;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited from BaseFragment, and every init step looks its views up through
        // it, so nothing can run before this inflate.
        rootView = inflater.inflate(R.layout.fragment_new_message, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initView fills the view fields that initEvent, initData and doWithData
        // dereference, and initData loads the icon paths that updateUI and the panel switches
        // later read.
        initSMS();
        initView();
        initEvent();
        initData();
        doWithData();
    }

    /**
     * Becomes true only when showView's slide-in ends and false only when hideView's slide-out
     * ends; other code reads it through isShow().
     */
    private boolean isShow;

    /**
     * Builds the one Settings and Transaction reused for every send in performSendSMS, and
     * registers an intent with a fixed action string as the explicit broadcast for sent SMS.
     */
    private void initSMS() {
        sendSettings = new Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);

        String SENT_SMS_BUNDLE = "com.gambi.imess.free.sms_status";
        Intent intent = new Intent(SENT_SMS_BUNDLE);
        sendTransaction.setExplicitBroadcastForSentSms(intent);

    }

    private void initView() {
        divider = rootView.findViewById(R.id.divider);

        fl_content_container = rootView.findViewById(R.id.fl_content_container);

        ll_message_input_bottom_view = rootView.findViewById(R.id.ll_message_input_bottom_view);

        ll_recipient = rootView.findViewById(R.id.ll_recipient);

        tv_new_message_title = rootView.findViewById(R.id.tv_new_message_title);

        tv_recipient_to = rootView.findViewById(R.id.tv_recipient_to);

        ll_main_content_container = rootView.findViewById(R.id.ll_main_content_container);
        tv_cancel = rootView.findViewById(R.id.tv_cancel);
        edt_contact = rootView.findViewById(R.id.edt_contact);
        ll_plugin_container = rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = rootView.findViewById(R.id.edt_message_input);
        imv_send_btn = rootView.findViewById(R.id.imv_send_btn);
        more_feature_view = rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = rootView.findViewById(R.id.ll_bottom_view_container);

        // mms image
        rlMmsImage = rootView.findViewById(R.id.rl_mms_image);
        imvMMS = rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = rootView.findViewById(R.id.imTabTextClose);

        // mms paint
        rlMmsPaint = rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = rootView.findViewById(R.id.view_mms_paint);
        // The preview canvas only replays strokes handed over in sentMedia, so touch drawing on it
        // is switched off here.
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = rootView.findViewById(R.id.imTabTextClosePaint);

        fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
    }

    private void initEvent() {
        // Returning true consumes touches that reach the root and are not taken by a child, so
        // they stop at the sheet instead of falling through to views beneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Cancel always hides the sheet; the draft is not cleared here, but resetState clears it
        // on the next showView.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!edt_message_input.getText().toString().equalsIgnoreCase("")) {


                }

                hideView();
            }
        });
        // The first tap only expands the camera button through showMoreFeature. Once it is
        // expanded, a tap opens the bottom panel if it is closed and switches the panel to the
        // handwriting pad.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowMoreFeature) {
                    if (!isMoreFeatureModeEnable) {
                        showMoreFeatureBottomView();
                    }

                    updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                }
                else {
                    showMoreFeature();
                }
            }
        });
        // Always opens the panel and selects the gallery; when CAMERA is already selected,
        // updateMoreFeature changes nothing, so a repeat tap keeps the current gallery fragment.
        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });
        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSendSMS();
            }
        });
        // Touching the message box collapses the camera button and resets the panel to NONE
        // through hideMoreFeature; returning false lets the EditText still take the touch to place
        // the cursor.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideMoreFeature();
                return false;
            }
        });
        // Focus on the recipient field closes the bottom panel; losing focus does nothing.
        edt_contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hideMoreFeatureBottomView();
                }
            }
        });
        // Same rule for the message box: gaining focus closes the panel, losing it is ignored.
        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hideMoreFeatureBottomView();
                }
            }
        });
        // Clearing currentUri removes the image from what updateUI and performSendSMS check, so
        // the send icon can fall back to brown.
        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                updateUI();
            }
        });
        // Setting arrPointPaint to null drops the drawing in the same way; the canvas itself is
        // only hidden, not cleared.
        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                updateUI();
            }
        });
        // Both watchers call updateUI on every edit so the send icon follows the recipient text
        // and the message text as they change.
        edt_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Runs once per view creation; the recipient adapter, starting panel state and theme colors
     * set here last until the view is destroyed.
     */
    private void initData() {
        isShow = false;

        // CommaTokenizer splits the typed text at commas, so each comma-separated entry becomes
        // its own recipient chip.
        edt_contact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        // Suggestions come from phone-number contact queries; setShowMobileOnly(false) keeps
        // non-mobile numbers in the list as well.
        BaseRecipientAdapter adapter =
                new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, getContext());

        adapter.setShowMobileOnly(false);

        edt_contact.setAdapter(adapter);

        // Starting at NONE lets the first CAMERA or HAND_WRITING request pass the inequality check
        // in updateMoreFeature.
        moreFeatureSelectedItem = MORE_FEATURE_SELECTED_ITEM.NONE;

        // Every lookup below can throw JSONException; the first missing key jumps to the catch, so
        // every path and color after it stays unset, and a missing icon path leaves that field
        // null for later Glide loads.
        try {
            JSONObject new_message_fragment = ContextSessionData.getInstance().jsonThemeFile
                    .getJSONObject("fragment")
                    .getJSONObject("new_message_fragment");

            String theme_path = ContextSessionData.getInstance().theme_path;

            imv_more_icon_path = "file:///android_asset/" + theme_path + new_message_fragment.getString("imv_more_icon");
            imv_camera_icon_path = "file:///android_asset/" + theme_path + new_message_fragment.getString("imv_camera_icon");
            imv_camera_selected_icon_path = "file:///android_asset/" + theme_path + new_message_fragment.getString("imv_camera_selected_icon");
            imv_draw_icon_path = "file:///android_asset/" + theme_path + new_message_fragment.getString("imv_draw_icon");
            imv_draw_selected_icon_path = "file:///android_asset/" + theme_path + new_message_fragment.getString("imv_draw_selected_icon");
            imv_send_btn_brown_icon_path = "file:///android_asset/" + theme_path + new_message_fragment.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = "file:///android_asset/" + theme_path + new_message_fragment.getString("imv_send_btn_green_icon");

            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(new_message_fragment.getString("ll_message_input_bottom_view_bg_color")));

            // The more/draw button starts on the plain more icon; showMoreFeature and
            // hideMoreFeature swap it between this and the draw icon.
            Glide.with(getContext())
                    .load(imv_more_icon_path)
                    .into(imv_more_and_draw);
            // The camera icon is loaded as a Bitmap and set on the view only when Glide reports it
            // ready.
            Glide.with(getContext())
                    .load(imv_camera_icon_path)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            imv_camera.setImageBitmap(resource);
                        }
                    });
            // The send button starts brown; updateUI switches it to green once a recipient and
            // content are present.
            Glide.with(getContext())
                    .load(imv_send_btn_brown_icon_path)
                    .into(imv_send_btn);

            fl_toolbar.setBackgroundColor(Color.parseColor(new_message_fragment.getString("toolbar_background_color")));
            tv_cancel.setTextColor(Color.parseColor(new_message_fragment.getString("tv_cancel_text_color")));
            tv_new_message_title.setTextColor(Color.parseColor(new_message_fragment.getString("tv_new_message_title_text_color")));

            ll_recipient.setBackgroundColor(Color.parseColor(new_message_fragment.getString("ll_recipient_background_color")));

            tv_recipient_to.setTextColor(Color.parseColor(new_message_fragment.getString("tv_recipient_to_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(new_message_fragment.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(new_message_fragment.getString("divider_background_color")));

            edt_contact.setTextColor(Color.parseColor(new_message_fragment.getString("edt_contact_text_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * View fields below are assigned in initView and used throughout; they are null before
     * onViewCreated.
     */
    private LinearLayout ll_main_content_container;
    private TextView tv_cancel;
    private RecipientEditTextView edt_contact;
    private LinearLayout ll_plugin_container;
    private ImageView imv_camera;
    private ImageView imv_more_and_draw;
    private EditText edt_message_input;
    private ImageView imv_send_btn;
    private FrameLayout more_feature_view;
    /**
     * Full height of the panel, measured once after the first layout in doWithData;
     * showMoreFeatureBottomView animates back up to this value.
     */
    private float moreFeatureViewHeight;
    /**
     * True while the bottom panel is open or opening. It starts false, and doWithData sets it true
     * just before hiding so that the first hide actually runs.
     */
    private boolean isMoreFeatureModeEnable = false;
    private LinearLayout ll_bottom_view_container;
    /**
     * Width animation of the camera button; show and hide cancel it before starting a new one, and
     * its onStop sets it back to null.
     */
    private ViewAnimator moreFeatureAnimator;
    /**
     * Height animation of the bottom panel, handled with the same cancel-then-replace rule.
     */
    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    /**
     * Non-null while the sheet is sliding in or out; showView and hideView start no animation
     * while it is set.
     */
    private ViewAnimator viewAnimator;

    // MMS resource
    private RelativeLayout rlMmsImage;
    private SelectableRoundedImageView imvMMS;
    private ImageView imvCloseImMms;
    /**
     * At most one attachment is held: updateMultiMedia nulls arrPointPaint when it stores a URI,
     * and sentMedia nulls currentUri when it stores strokes.
     */
    private Uri currentUri;
    private ArrayList<PointPaint> arrPointPaint;

    private RelativeLayout rlMmsPaint;
    private HandWritingCanvas handWritingCanvas;
    private ImageView imvCloseCanvas;

    private String imv_draw_icon_path;
    private String imv_draw_selected_icon_path;
    private String imv_camera_icon_path;
    private String imv_camera_selected_icon_path;
    private String imv_send_btn_brown_icon_path;
    private String imv_send_btn_green_icon_path;

    /**
     * Natural width of the camera button, measured before doWithData collapses it to 0;
     * showMoreFeature animates it back to this width.
     */
    private float imv_camera_width;

    private FrameLayout fl_toolbar;

    /**
     * All three posted runnables run after layout, when sizes are known. The first two place the
     * root and the content container one screen height down so the sheet starts off-screen below,
     * ready for showView to slide it up.
     */
    private void doWithData() {
        final int screenHeight = Ultility.getScreenHeight(getContext());
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.setY(screenHeight);
            }
        });
        ll_main_content_container.post(new Runnable() {
            @Override
            public void run() {
                ll_main_content_container.setY(screenHeight);
            }
        });

        // The camera button starts collapsed, so the first tap on the more/draw button expands it
        // instead of opening a panel.
        isShowMoreFeature = false;

        // Measures the camera width and panel height, then collapses both; isMoreFeatureModeEnable
        // is set true first because hideMoreFeatureBottomView only animates the panel to height 0
        // when that flag is true.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                imv_camera_width = imv_camera.getWidth();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imv_camera.getLayoutParams();
                params.width = 0;
                imv_camera.setLayoutParams(params);

                moreFeatureViewHeight = more_feature_view.getHeight();
                isMoreFeatureModeEnable = true;
                hideMoreFeatureBottomView();
            }
        });

    }
    /**
     * Green needs non-empty recipient text plus at least one of an image URI, message text or a
     * drawing; with a recipient typed but no text and no attachment it stays brown. It checks the
     * raw recipient text, not the chip count.
     */
    @Override
    public void updateUI() {
        if(!edt_contact.getText().toString().equals("") && (currentUri!=null || !edt_message_input.getText().toString().equals("") || arrPointPaint!=null)){
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        }
    }

    /**
     * True while the camera button is expanded and the more/draw button shows the draw icon.
     */
    private boolean isShowMoreFeature = false;

    /**
     * Does nothing if already expanded. Otherwise it cancels any running width animation so two do
     * not fight, clears focus from the message box, shows the draw icon and grows the camera
     * button from its current width to imv_camera_width over 300 ms.
     */
    private void showMoreFeature() {
        if (isShowMoreFeature) return;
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
                }).start();
    }
    public boolean isShow() {
        return isShow;
    }
    /**
     * Reverse of showMoreFeature: it does nothing if already collapsed, resets the panel to NONE,
     * shows the plain more icon and shrinks the camera button to width 0. The panel's own height
     * is not touched here.
     */
    private void hideMoreFeature() {
        if (!isShowMoreFeature) return;
        if (moreFeatureAnimator != null) {
            moreFeatureAnimator.cancel();
            moreFeatureAnimator = null;
        }

        updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.NONE);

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
                }).start();
    }

    private MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;

    /**
     * Addresses are the chip values with spaces removed, so "555 123 4567" becomes "5551234567".
     * The checks run in order: no chips gives a toast; not the default SMS app asks to become it
     * using MessageDetailFragment's request code; a pending image or drawing gives a toast. In
     * those three cases nothing is sent and the draft stays.
     */
    private void performSendSMS() {
        DrawableRecipientChip[] chips = edt_contact.getRecipients();
        String addresses[] = new String[chips.length];
        for (int i=0; i<addresses.length; i++) {
            addresses[i] = String.valueOf(chips[i].getValue()).replace(" ", "");
        }
        if(chips.length == 0)
            Toast.makeText(getActivity(),"No recipient ...",Toast.LENGTH_LONG).show();
        else if(!SMSUltils.isDefaultSmsApp(getContext())) {
            SMSUltils.askForDefaultSmsApp(getActivity(),MessageDetailFragment.REQUEST_DEFAULT_SMS_PERMISSION);
        }
        else if(currentUri!=null||arrPointPaint!=null){
            Toast.makeText(getActivity(),"Sending image will be available on next update ...",Toast.LENGTH_LONG).show();
        }else{
            String message = edt_message_input.getText().toString();
            Ultility.log("send string = " + message);
            // Each recipient gets its own message with NO_THREAD_ID, so no shared thread is given
            // to the library.
            for(int i=0;i<addresses.length;i++){
                Ultility.log("send message to "+addresses[i]);
                Message mMessage = new Message(message,addresses[i]);
                sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
            }
            // Each recipient was sent a separate message with no thread. For more than one
            // recipient, one extra row is added to the platform SMS provider under the thread for
            // the whole set of numbers, as an outbox row that read = 1 marks as read.
            if(chips.length>1){
                // group
                Calendar cal = Calendar.getInstance();
                // The date is stored as the current time in milliseconds written as a string.
                ContentValues values = new ContentValues();
                values.put("body", message);
                values.put("date", ""+cal.getTimeInMillis());
                values.put("read", 1);
                values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
                // The HashSet drops repeated addresses, so a number entered twice counts once in
                // the thread lookup.
                HashSet<String> numbersSet = new HashSet<String>();
                for(int i=0;i<addresses.length;i++){
                    numbersSet.add(addresses[i]);
                }
                values.put("thread_id", Utils.getOrCreateThreadId(getContext(), numbersSet));
                // Inserts into the platform SMS provider, which on Android accepts writes only
                // from the default SMS app; that case was checked above.
                Uri insertUri = Uri.parse("content://sms");
                getContext().getContentResolver().insert(insertUri, values);
            }
            // After a send the message box is cleared and the sheet slides away; recipients remain
            // until resetState runs on the next showView.
            edt_message_input.setText("");
            hideView();
        }
    }

    private Settings sendSettings;
    private Transaction sendTransaction;

    /**
     * Skipped while a slide is running. resetState runs first so each opening starts with empty
     * fields and no attachment. Both views animate from their current Y to translation 0; when the
     * slide ends the recipient field gets focus and the keyboard, and isShow becomes true.
     */
    public void showView() {
        if (viewAnimator == null) {
            resetState();
            viewAnimator = ViewAnimator.animate(rootView)
                    .duration(350)
                    .translationY(rootView.getY(), 0)
                    .andAnimate(ll_main_content_container)
                    .translationY(rootView.getY(), 0)
                    .duration(400)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                            edt_contact.requestFocus();
                            Ultility.showKeyboard(getContext(), edt_contact);
                            isShow = true;
                        }
                    })
                    .decelerate().start();
        }
    }

    /**
     * Asks MainActivity to refresh its SMS data right away and again when the slide-out ends, each
     * time only if the fragment is still attached. If a slide is already running, only the first
     * refresh happens. Both views move down by the screen height, and the keyboard is hidden at
     * the end.
     */
    public void hideView() {
        if(getActivity() != null) {
            ((MainActivity)getActivity()).updateSMSData();
        }
        if (viewAnimator == null) {
            viewAnimator = ViewAnimator.animate(rootView)
                    .duration(350)
                    .translationY(rootView.getY(), Ultility.getScreenHeight(getContext()))
                    .andAnimate(ll_main_content_container)
                    .translationY(rootView.getY(), Ultility.getScreenHeight(getContext()))
                    .duration(400)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                            Ultility.hideKeyboard(getContext(), edt_contact);
                            isShow = false;
                            if(getActivity() != null){
                                ((MainActivity)getActivity()).updateSMSData();
                            }

                        }
                    })
                    .accelerate().start();
        }
    }

    /**
     * Clears both text fields and both attachments and hides their previews. hideMoreFeature
     * collapses the camera button only if it is expanded, and with the text now empty updateUI
     * also picks the brown icon.
     */
    private void resetState() {
        edt_contact.setText("");
        edt_message_input.setText("");
        rlMmsImage.setVisibility(View.GONE);
        rlMmsPaint.setVisibility(View.GONE);
        currentUri=null;
        arrPointPaint=null;
        Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        hideMoreFeature();
        updateUI();
    }

    /**
     * Cancels any running panel animation first, even when the panel is already open. If it was
     * closed, the keyboard is hidden and both text fields lose focus before the panel grows to
     * moreFeatureViewHeight over 300 ms.
     */
    private void showMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }

        if (!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;

            Ultility.hideKeyboard(getContext(), edt_contact);
            edt_contact.clearFocus();
            edt_message_input.clearFocus();

            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view)
                    .height(moreFeatureViewHeight)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    }).start();
        }
    }

    /**
     * Mirror of showMoreFeatureBottomView: it cancels any running animation, then, only if the
     * panel is open, shrinks it from its current height to 0 over 300 ms.
     */
    private void hideMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }

        if (isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;

            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view)
                    .height(more_feature_view.getHeight(), 0)
                    .duration(300)
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    }).start();
        }
    }

    /**
     * CAMERA puts a GalleryFragment into the panel with this fragment as its listener and
     * highlights the camera icon; HAND_WRITING does the same with HandWritingFragment and the draw
     * icon; NONE removes the panel's child views and shows both plain icons. commit() schedules
     * the replacement rather than running it at once.
     */
    private void updateMoreFeature(MORE_FEATURE_SELECTED_ITEM item) {
        if (moreFeatureSelectedItem != item) {
            moreFeatureSelectedItem = item;

            switch (moreFeatureSelectedItem) {
                case CAMERA: {
                    GalleryFragment cameraFragment = GalleryFragment.newInstance();
                    cameraFragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.more_feature_view, cameraFragment)
                            .commit();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);
                    break;
                }
                case HAND_WRITING: {
                    HandWritingFragment handWritingFragment = HandWritingFragment.newInstance();
                    handWritingFragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.more_feature_view, handWritingFragment)
                            .commit();
                    Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
                    break;
                }
                case NONE: {
                    more_feature_view.removeAllViews();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Gallery callback; the URI and its image flag go straight to updateMultiMedia.
     */
    @Override
    public void onSelected(Uri uri,boolean isImage) {
        updateMultiMedia(uri,isImage);

    }

    /**
     * A drawing replaces any pending image. The send button is disabled until the canvas finishes
     * replaying the strokes for idImage and its endPaint callback enables it again.
     */
    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint,int idImage) {
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        currentUri = null;
        this.arrPointPaint = arrPointPaint;
        imv_send_btn.setEnabled(false);
        handWritingCanvas.setArrPointPaint(arrPointPaint);
        handWritingCanvas.paintImage(idImage, new HandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });
        updateUI();

    }

    private boolean isImage;

    /**
     * URIs from this callback are always treated as images.
     */
    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri,true);
    }

    /**
     * A null URI leaves the current attachment as it is and only refreshes the send icon. A
     * non-null URI replaces any drawing and shows the image box, but Glide loads a preview only
     * when isImage is true.
     */
    private void updateMultiMedia(Uri uri,boolean isImage) {
        if(uri!=null){
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            arrPointPaint = null;
            if(isImage)
                Glide.with(getContext()).load(uri).into(imvMMS);
            this.isImage = isImage;
        }
        updateUI();
    }
}
