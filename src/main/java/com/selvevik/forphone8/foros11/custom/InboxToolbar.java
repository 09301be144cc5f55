/*
 * An inbox header bar that switches between a normal mode and an edit mode, tracked in isEditing.
 * The edit and done buttons flip that flag and notify an OnInboxToolbarClickListener; the
 * new-message and settings icons just forward their taps. Each mode change runs updateUI, which
 * cross-fades edit and done through one shared animator. Text colours, backgrounds and icon images
 * come from the toolbar.inbox_toolbar section of the session theme JSON, with icons loaded by
 * Glide from assets under theme_path.
 */
package com.selvevik.forphone8.foros11.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxToolbar extends FrameLayout {
    public InboxToolbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public InboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InboxToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private View rootView;

    private TextView tv_edit;
    private ImageView imv_new_message;
    private TextView tv_edit_done;
    private ImageView imv_setting;
    private TextView tv_title;
    private FrameLayout fl_content_container;
    private View divider;

    /**
     * True from an edit tap until the done step runs. It guards both buttons, so each transition
     * fires its callback only once.
     */
    private boolean isEditing = false;
    private OnInboxToolbarClickListener onInboxToolbarClickListener;

    private void initView() {
        removeAllViews();

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.inbox_custom_layout,  this, true);
        // Consume touches so they don't reach the views underneath the toolbar
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        tv_edit = rootView.findViewById(R.id.tv_edit);
        imv_new_message = rootView.findViewById(R.id.imv_new_message);
        tv_edit_done = rootView.findViewById(R.id.tv_edit_done);
        imv_setting = rootView.findViewById(R.id.imv_setting);
        tv_title = rootView.findViewById(R.id.tv_title);
        divider = rootView.findViewById(R.id.divider);

        tv_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("tv_edit clicked");
                // Repeated taps while already editing do nothing. The listener hears onEditClick
                // before the buttons start to swap.
                if(!isEditing){
                    isEditing = true;

                    if (onInboxToolbarClickListener != null) {
                        onInboxToolbarClickListener.onEditClick();
                    }
                    updateUI();
                }
            }
        });

        tv_edit_done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps and direct calls share one path, so both use the same guard.
                performEditDoneClick();
            }
        });

        imv_new_message.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener != null) {
                    onInboxToolbarClickListener.onNewMessageClick();
                }
            }
        });

        imv_setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInboxToolbarClickListener != null) {
                    onInboxToolbarClickListener.onSettingClick();
                }
            }
        });

        // A missing key stops the assignments at that point; items set earlier keep their theme
        // values and later ones keep the layout's values.
        try{
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile
                    .getJSONObject("toolbar")
                    .getJSONObject("inbox_toolbar");

            String theme_path = ContextSessionData.getInstance().theme_path;

            tv_edit.setTextColor(Color.parseColor(jsonObject.getString("tv_edit_color")));
            tv_edit_done.setTextColor(Color.parseColor(jsonObject.getString("tv_edit_done_color")));
            // The asset URL is the prefix, then theme_path, then the icon file name, with no
            // separator added between them, so theme_path must end in its own slash for a plain
            // file name.
            Glide.with(getContext()).load("file:///android_asset/" + theme_path + jsonObject.getString("imv_setting_icon")).into(imv_setting);
            Glide.with(getContext()).load("file:///android_asset/" + theme_path + jsonObject.getString("imv_new_message_icon")).into(imv_new_message);

            tv_title.setTextColor(Color.parseColor(jsonObject.getString("tv_title_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));

        }catch (JSONException e){
            e.printStackTrace();
        }


    }

    /**
     * Other code may call this as well as the done button. When not editing it does nothing, so
     * calling it twice fires onFinishEditClick once.
     */
    public void performEditDoneClick(){
        Ultility.log("tv_edit_done clicked");
        if(isEditing){
            isEditing = false;
            if (onInboxToolbarClickListener != null) {
                onInboxToolbarClickListener.onFinishEditClick();
            }
            updateUI();
        }
    }

    ViewAnimator viewAnimator;
    /**
     * Cross-fades the two buttons by isEditing. The outgoing one fades 1→0 over 300 ms and goes
     * GONE, then the incoming one becomes visible and fades 0→1 over another 300 ms, 600 ms in
     * all.
     */
    private void updateUI(){
        Ultility.log("k vao day");

        // A mode change during a running cross-fade cancels that chain before starting the
        // opposite one, so the two chains never run together.
        if(viewAnimator != null){
            viewAnimator.cancel();
            viewAnimator = null;
        }
        if(isEditing){
            viewAnimator = ViewAnimator.animate(tv_edit)
                    .alpha(1, 0)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            // Makes the fading button visible at the start in case it was GONE.
                            tv_edit.setVisibility(VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            // GONE rather than INVISIBLE, so the hidden button takes no layout
                            // space.
                            tv_edit.setVisibility(GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit_done)
                    .alpha(0, 1)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            // Clears the shared reference once the whole chain has ended, leaving
                            // the next updateUI nothing to cancel.
                            viewAnimator = null;
                        }
                    })
                    .start();
        } else{

            // Mirror of the branch above with the roles swapped: done fades out, then edit fades
            // in.
            viewAnimator = ViewAnimator.animate(tv_edit_done)
                    .alpha(1, 0)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit_done.setVisibility(VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            tv_edit_done.setVisibility(GONE);
                        }
                    })
                    .duration(300)
                    .thenAnimate(tv_edit)
                    .alpha(0, 1)
                    .duration(300)
                    .onStart(new AnimationListener.Start() {
                        @Override
                        public void onStart() {
                            tv_edit.setVisibility(VISIBLE);
                        }
                    })
                    .onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                        }
                    })
                    .start();
        }
        Ultility.log("updateUI + " + isEditing);
    }

    /**
     * Takes effect on the next tap; passing null turns off all four callbacks.
     */
    public void setOnInboxToolbarClickListener(OnInboxToolbarClickListener onInboxToolbarClickListener) {
        this.onInboxToolbarClickListener = onInboxToolbarClickListener;
    }

    public interface OnInboxToolbarClickListener{
        void onEditClick();
        void onFinishEditClick();
        void onNewMessageClick();
        void onSettingClick();
    }
}
