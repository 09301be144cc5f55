/*
 * Lets the user pick a background picture with the system document picker, turn the custom
 * background on or off and set its blur. onViewCreated finds the views, wires clicks and the seek
 * bar, colours the screen from the current theme's JSON and then calls updateUI, the one place
 * that copies ContextSessionData into the switch, bar and picture. Each change writes one field of
 * the shared ContextSessionData and then goes through saveChange, which persists all settings,
 * refreshes this screen and rebuilds the inbox fragment if one sits in fl_hover.
 */
package com.selvevik.forphone8.foros11.fragment.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.fragment.InboxFragment;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the custom background: the picture, the on/off switch and the blur radius,
 * all kept in ContextSessionData.
 */
public class BackgroundFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code that ties the picker's result back to this fragment in onActivityResult.
     */
    public static final int PICK_IMAGE = 431;

    private ImageView imv_background;
    private ImageView imv_custom_background;
    private SeekBar sb_blur;

    public static BackgroundFragment newInstance() {
        return new BackgroundFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView so onViewCreated can look up its views from it.
        rootView = inflater.inflate(R.layout.fragment_background, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consumes every touch no child handles, so taps on empty parts of this screen stop here
        // instead of reaching views behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        LinearLayout ll_choose_image = rootView.findViewById(R.id.ll_choose_image);
        LinearLayout ll_custom_background = rootView.findViewById(R.id.ll_custom_background);
        LinearLayout ll_blur = rootView.findViewById(R.id.ll_blur);
        // Rows and dividers are gathered in arrays so the theme colours below can be applied in
        // loops.
        TextView[] texts = {rootView.findViewById(R.id.tv_choose_image),
                rootView.findViewById(R.id.tv_custom_background), rootView.findViewById(R.id.tv_blur)};
        View[] dividers = {rootView.findViewById(R.id.divider1), rootView.findViewById(R.id.divider2),
                rootView.findViewById(R.id.divider3), rootView.findViewById(R.id.divider4)};
        imv_background = rootView.findViewById(R.id.imv_background);
        imv_custom_background = rootView.findViewById(R.id.imv_custom_background);
        sb_blur = rootView.findViewById(R.id.sb_blur);

        ll_choose_image.setOnClickListener(this);
        ll_custom_background.setOnClickListener(this);
        // The closing event is the one the bubble colour screen posts; MainActivity pops the stack for it.
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ChangeBubbleColorFragment.BubbleFragmentBackClickMessageEvent());
            }
        });
        sb_blur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Blurry blurs with a radius of 1 to 25; the bar runs 0 to 24.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written only when the finger lifts, so one drag saves and rebuilds the inbox
                // once; progress 9 gives radius 10.
                ContextSessionData.getInstance().blurRadius = seekBar.getProgress() + 1;
                saveChange();
            }
        });

        // Styled with the keys of the bubble colour screen, which has the same rows.
        try {
            // When the theme failed to load, jsonThemeFile is an empty object and this throws at
            // once, leaving the layout's own colours; a key missing further down stops styling
            // after the keys already applied.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("bubble_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;

            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            // The asset URL joins the theme folder directly to the icon's file name, so theme_path
            // must end in a slash, as the default does.
            Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_back_icon")).into(imv_back);
            for (TextView text : texts) {
                text.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            }
            ll_choose_image.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_custom_background.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_blur.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            for (View divider : dividers) {
                divider.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after styling so the switch, bar and picture show the stored settings.
        updateUI();
    }

    @Override
    public void updateUI() {
        ContextSessionData session = ContextSessionData.getInstance();
        imv_custom_background.setImageResource(session.customBackgroundOn ? R.drawable.switch_on : R.drawable.switch_off);
        // The inverse of the +1 above: radius 10 puts the bar at 9.
        sb_blur.setProgress(session.blurRadius - 1);
        // With no chosen picture nothing is loaded, and the view keeps what the layout gives it.
        if (!session.backgroundImageUri.equals("")) {
            Glide.with(getContext()).load(session.backgroundImageUri).centerCrop().into(imv_background);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_choose_image:
                // ACTION_OPEN_DOCUMENT returns a document URI, the kind
                // takePersistableUriPermission accepts in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
                break;
            case R.id.ll_custom_background:
                // Toggles in memory only; saveChange stores it and updateUI swaps the switch
                // picture.
                ContextSessionData.getInstance().customBackgroundOn = !ContextSessionData.getInstance().customBackgroundOn;
                saveChange();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result leaves the current picture in place.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Keeps the picture readable after a restart, where the picker allows it.
            try {
                // A provider that offers no persistable permission throws SecurityException; the
                // URI is saved anyway and may stop opening once the temporary grant ends.
                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // Stored as a string, which Glide loads back in updateUI.
            ContextSessionData.getInstance().backgroundImageUri = uri.toString();
            saveChange();
        }
    }

    /**
     * Saves the session and rebuilds the inbox view, which draws the background only when created.
     */
    private void saveChange() {
        // Persists every setting, not only the one just changed.
        ContextSessionData.getInstance().overwritePrefData();
        updateUI();
        // Only an InboxFragment in fl_hover is rebuilt. Detaching and then attaching in one
        // transaction recreates its view on the same fragment instance, and commit applies the
        // change after this method returns.
        Fragment inbox = getFragmentManager().findFragmentById(R.id.fl_hover);
        if (inbox instanceof InboxFragment) {
            getFragmentManager().beginTransaction().detach(inbox).attach(inbox).commit();
        }
    }
}
