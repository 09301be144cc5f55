/*
 * A settings screen with rows that toggle notification sound and vibration, choose one of the
 * bundled notification sounds, reset the settings, or open the theme, background and bubble-color
 * screens. The last three only post marker events on the default EventBus for a subscriber to
 * handle. The settings live on the ContextSessionData singleton (soundOn, vibrateOn, soundIndex);
 * each change is saved with overwritePrefData and then shown again through updateUI. The screen is
 * styled from the "setting_fragment" section of the theme JSON. The sound dialog plays a preview
 * of each tapped sound through a MediaPlayer held in a field, and it stores the chosen index only
 * when "Set Sound" is pressed.
 */
package com.selvevik.forphone8.foros11.fragment.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    public static final String SETTING_FRAGMENT = "SettingFragment";

    /**
     * These views are fields because updateUI refreshes them after every click and dialog result.
     * The other views are needed only while onViewCreated sets up the screen.
     */
    private ImageView imv_sound;
    private ImageView imv_vibrate;
    private TextView tv_current_sound;
    /**
     * Holds the preview currently playing, if any. It is released and set back to null when
     * playback completes, or when a new item is tapped while it is still playing.
     */
    private MediaPlayer mediaPlayer;

    /**
     * SOUND_TYPE and SOUND_NAME are parallel arrays of 26 entries each, indexed by soundIndex. For
     * example, index 4 is R.raw.crank with the name "Crank". A new sound must be added at the same
     * position in both arrays, and soundIndex must stay within 0..25.
     */
    public static final int[] SOUND_TYPE = new int[] {R.raw.bang_bang, R.raw.bird, R.raw.blut_blut, R.raw.chic_chic_chic,
            R.raw.crank, R.raw.discreet_tone, R.raw.excelet_tone, R.raw.fiyya, R.raw.fly_fly, R.raw.ice_cream,
            R.raw.imessage, R.raw.iphone_new, R.raw.ken, R.raw.message, R.raw.messenger, R.raw.number_one,
            R.raw.old_nokia, R.raw.one_piece, R.raw.ping_ping, R.raw.pop_pop, R.raw.ring, R.raw.samsung_tone,
            R.raw.sound, R.raw.spectrum_iphone, R.raw.text_message, R.raw.windows};
    /**
     * These names also serve as the dialog's list items, so a tapped position in the dialog is
     * directly an index into SOUND_TYPE.
     */
    public static final String[] SOUND_NAME = new String[] {"Bang Bang","Bird","Blut Blut","Chic Chic Chic","Crank",
            "Discreet tone","Excelet tone","Fiyya","Fly Fly","Ice Cream","Imessage","Iphone new","Ken","Message","Messenger",
            "Number one","Old Nokia","One Piece","Ping Ping","Pop Pop","Ring","Samsung tone","Sound",
            "Spectrum Iphone","Text Message","Windows"};


    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Consumes every touch on the root so taps on empty space do not reach whatever is drawn
        // behind this screen.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        TextView tv_done = rootView.findViewById(R.id.tv_done);
        // Done does not close the screen itself; it posts an event for a subscriber to handle.
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SettingFragment.SettingFragmentDoneClickMessageEvent());
            }
        });

        LinearLayout ll_theme = rootView.findViewById(R.id.ll_theme);
        LinearLayout ll_background = rootView.findViewById(R.id.ll_background);
        LinearLayout ll_sound_type = rootView.findViewById(R.id.ll_sound_type);
        LinearLayout ll_sound = rootView.findViewById(R.id.ll_sound);
        imv_sound = rootView.findViewById(R.id.imv_sound);
        LinearLayout ll_vibrate = rootView.findViewById(R.id.ll_vibrate);
        imv_vibrate = rootView.findViewById(R.id.imv_vibrate);
        LinearLayout ll_reset_to_default = rootView.findViewById(R.id.ll_reset_to_default);
        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        LinearLayout ll_bubble = rootView.findViewById(R.id.ll_bubble);
        TextView tv_theme = rootView.findViewById(R.id.tv_theme);
        TextView tv_background = rootView.findViewById(R.id.tv_background);
        TextView tv_sound_type = rootView.findViewById(R.id.tv_sound_type);
        tv_current_sound = rootView.findViewById(R.id.tv_current_sound);
        TextView tv_sound = rootView.findViewById(R.id.tv_sound);
        TextView tv_vibrate = rootView.findViewById(R.id.tv_vibrate);
        TextView tv_reset_to_default = rootView.findViewById(R.id.tv_reset_to_default);
        TextView tv_bubble = rootView.findViewById(R.id.tv_bubble);

        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);
        View divider8 = rootView.findViewById(R.id.divider8);
        View divider9 = rootView.findViewById(R.id.divider9);
        View divider10 = rootView.findViewById(R.id.divider10);

        ll_theme.setOnClickListener(this);
        ll_background.setOnClickListener(this);
        ll_sound_type.setOnClickListener(this);
        ll_sound.setOnClickListener(this);
        ll_vibrate.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);
        ll_bubble.setOnClickListener(this);

        // The first missing key raises a JSONException, which skips the rest of the styling. The
        // stack trace is printed and updateUI still runs below.
        try {
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("setting_fragment");
            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            tv_done.setTextColor(Color.parseColor(themeJson.getString("tv_done_text_color")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));

            tv_theme.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_background.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_sound_type.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_sound.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_vibrate.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            ll_theme.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_background.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_sound_type.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_sound.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_vibrate.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));

            tv_current_sound.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));

            divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider7.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider8.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider9.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider10.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateUI();
    }

    /**
     * Sets both switch images from the session booleans and shows the name at soundIndex. An index
     * outside 0..25 would throw ArrayIndexOutOfBoundsException here, since SOUND_NAME has no entry
     * for it.
     */
    @Override
    public void updateUI() {
        imv_sound.setImageResource(ContextSessionData.getInstance().soundOn ? R.drawable.switch_on : R.drawable.switch_off);
        imv_vibrate.setImageResource(ContextSessionData.getInstance().vibrateOn ? R.drawable.switch_on : R.drawable.switch_off);
        tv_current_sound.setText("" + SOUND_NAME[ContextSessionData.getInstance().soundIndex]);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Calls resetToDefault, not the bubble-only reset used on the bubble screen. It saves
            // the result before repainting and showing the toast.
            case R.id.ll_reset_to_default:
                ContextSessionData.getInstance().resetToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                Toast.makeText(getActivity(), "Reset to default successfully ..", Toast.LENGTH_LONG).show();
                break;
            // The three navigation rows only post marker events and leave the session untouched.
            // The updateUI call after the switch still runs for them.
            case R.id.ll_theme:
                EventBus.getDefault().post(new SettingFragment.SettingFragmentChooseThemeMessageEvent());
                break;
            case R.id.ll_background:
                EventBus.getDefault().post(new SettingFragment.SettingFragmentChangeBackgroundMessageEvent());
                break;
            case R.id.ll_bubble:
                EventBus.getDefault().post(new SettingFragment.SettingFragmentBubbleColorMessageEvent());
                break;
            case R.id.ll_sound_type:
                showAlertWithRadioButtons();
                break;
            case R.id.ll_sound:
                // toggle notification sound switch
                ContextSessionData.getInstance().soundOn = !ContextSessionData.getInstance().soundOn;
                // The toggled value is saved at once. The switch image is not updated in this
                // case; that happens in the updateUI call after the switch.
                ContextSessionData.getInstance().overwritePrefData();
                break;
            case R.id.ll_vibrate:
                ContextSessionData.getInstance().vibrateOn = !ContextSessionData.getInstance().vibrateOn;
                ContextSessionData.getInstance().overwritePrefData();
                break;
        }
        // Runs after every click so the toggle cases need not repaint themselves. In the reset
        // case this makes a second, identical refresh.
        updateUI();
    }

    /**
     * The list opens with the current soundIndex already checked. A tap changes the checked item
     * and plays a preview but saves nothing. "Set Sound" saves the checked position, while
     * dismissing the dialog keeps the old index.
     */
    private void showAlertWithRadioButtons(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Notification Sound");

        builder.setSingleChoiceItems(SOUND_NAME, ContextSessionData.getInstance().soundIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // A preview that finished on its own has already been released and set to
                        // null by its completion listener. So only a preview that is still playing
                        // needs to be stopped here, before a new one replaces it.
                        if(mediaPlayer != null && mediaPlayer.isPlaying()){
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }

                        // MediaPlayer.create returns a player already prepared from the raw
                        // resource, so start can be called directly. item is the tapped position
                        // in SOUND_NAME and therefore the matching index into SOUND_TYPE.
                        mediaPlayer = MediaPlayer.create(getContext(),
                                SOUND_TYPE[item]);

                        // The listener releases the player held in the field rather than mp.
                        // Because the field is set to null afterwards, the next tap's check sees
                        // no active preview.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        });

                        mediaPlayer.start();
                    }
                });

        builder.setPositiveButton("Set Sound", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ListView lw = ((AlertDialog)dialog).getListView();
                // The list opens with the current soundIndex checked, so if nothing was tapped
                // this reads back the existing index and saves it unchanged.
                int selectedPosition = lw.getCheckedItemPosition();

                // save sound index ~ index for SOUND_TYPE
                ContextSessionData.getInstance().soundIndex = selectedPosition;
                ContextSessionData.getInstance().overwritePrefData();

                updateUI();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /********************/
    /** Event classes  **/
    /******************/

    public static class SettingFragmentDoneClickMessageEvent {}
    /**
     * These are empty marker classes: a subscriber tells them apart only by their type, and each
     * one is posted from onClick for its matching row.
     */
    public static class SettingFragmentChooseThemeMessageEvent{}
    public static class SettingFragmentBubbleColorMessageEvent{}
    public static class SettingFragmentChangeBackgroundMessageEvent{}
}
