/*
 * Lets the user pick four message-bubble colors (left and right bubble background, left and right
 * text), which live as int fields on the shared ContextSessionData singleton. onViewCreated finds
 * the views, wires the clicks, styles the screen from the "bubble_fragment" section of the loaded
 * theme JSON, and then calls updateUI to paint the four preview swatches from the singleton. Each
 * row opens a color-picker dialog seeded with that slot's current color. Choosing "Pick" writes
 * the color back to the singleton, saves it with overwritePrefData and repaints the swatches. The
 * back icon does not navigate itself; it only posts a BubbleFragmentBackClickMessageEvent on the
 * default EventBus for a subscriber to act on.
 */
package com.selvevik.forphone8.foros11.fragment.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeBubbleColorFragment extends BaseFragment implements View.OnClickListener {

    public static final String CHANGE_BUBBLE_COLOR = "ChangeBubbleColorFragment";

    /**
     * The four swatch views are fields rather than locals because updateUI repaints them long
     * after onViewCreated returns, from click handlers and dialog callbacks. They stay null until
     * onViewCreated runs, so updateUI must not be called before then.
     */
    View left_bubble_view;
    View left_bubble_text_view;
    View right_bubble_view;
    View right_bubble_text_view;

    /**
     * Takes no arguments and sets no Bundle, so everything the screen shows is read from
     * ContextSessionData when the view is created.
     */
    public static ChangeBubbleColorFragment newInstance() {
        ChangeBubbleColorFragment fragment = new ChangeBubbleColorFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_change_bubble_color, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes every touch that reaches the root view, so taps on empty parts
        // of this screen do not fall through to views drawn behind it.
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
        LinearLayout ll_left_bubble = rootView.findViewById(R.id.ll_left_bubble);
        TextView tv_left_bubble = rootView.findViewById(R.id.tv_left_bubble);
        left_bubble_view = rootView.findViewById(R.id.left_bubble_view);
        LinearLayout ll_left_bubble_text = rootView.findViewById(R.id.ll_left_bubble_text);
        TextView tv_left_bubble_text = rootView.findViewById(R.id.tv_left_bubble_text);
        left_bubble_text_view = rootView.findViewById(R.id.left_bubble_text_view);
        LinearLayout ll_right_bubble = rootView.findViewById(R.id.ll_right_bubble);
        TextView tv_right_bubble = rootView.findViewById(R.id.tv_right_bubble);
        right_bubble_view = rootView.findViewById(R.id.right_bubble_view);
        LinearLayout ll_right_bubble_text = rootView.findViewById(R.id.ll_right_bubble_text);
        TextView tv_right_bubble_text = rootView.findViewById(R.id.tv_right_bubble_text);
        right_bubble_text_view = rootView.findViewById(R.id.right_bubble_text_view);
        LinearLayout ll_reset_to_default = rootView.findViewById(R.id.ll_reset_to_default);
        TextView tv_reset_to_default = rootView.findViewById(R.id.tv_reset_to_default);

        ll_left_bubble.setOnClickListener(this);
        ll_left_bubble_text.setOnClickListener(this);
        ll_right_bubble.setOnClickListener(this);
        ll_right_bubble_text.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ChangeBubbleColorFragment.BubbleFragmentBackClickMessageEvent());
            }
        });

        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);

        // A JSONException stops the styling at the first missing key and leaves the remaining
        // views with their layout defaults. The stack trace is printed and execution continues, so
        // updateUI still runs.
        try {
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("bubble_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;

            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_back_icon")).into(imv_back);

            tv_left_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_right_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_left_bubble_text.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_right_bubble_text.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            ll_left_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_left_bubble_text.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_right_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_right_bubble_text.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));

            divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider7.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after styling, and even when styling failed, so the swatches always show the colors
        // currently held in the session.
        updateUI();
    }

    /**
     * Copies the four session colors onto their swatches: each left or right bubble background and
     * text color goes to the view of the same side and kind. It is called on first display, after
     * a reset and after every pick.
     */
    @Override
    public void updateUI() {
        right_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_text_color);
        left_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_bg_color);
        left_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_text_color);
        right_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_bg_color);
    }

    @Override
    public void onClick(View view) {
        // The int passed to openColorChooser selects the slot: 1 is left text, 2 is left bubble, 3
        // is right text and 4 is right bubble. The picker's "Pick" handler uses the same mapping,
        // so the two must change together.
        switch (view.getId()){
            case R.id.ll_left_bubble:
                openColorChooser(2); // 2 as left bubble view
                break;
            case R.id.ll_left_bubble_text:
                openColorChooser(1);
                break;
            case R.id.ll_right_bubble:
                openColorChooser(4); // 4 as right bubble view
                break;
            case R.id.ll_right_bubble_text:
                openColorChooser(3);
                break;
            // Defaults are restored first and then saved, so the stored preferences match the
            // session. The swatches are repainted before the toast appears.
            case R.id.ll_reset_to_default:
                ContextSessionData.getInstance().resetBubbleColorsToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                Toast.makeText(getActivity(), "Reset to default successfully ..", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * type picks the color slot to edit. Only 1, 2 and 3 are tested explicitly; 4 and any other
     * value fall through to bubble_right_bg_color. The initial 0 is always replaced by one of the
     * branches.
     */
    private void openColorChooser(final int type){
        int currentBackgroundColor = 0;
        Ultility.log("choose ...");
        if(type == 1){
            currentBackgroundColor = ContextSessionData.getInstance().bubble_left_text_color;
        } else if(type == 2){
            currentBackgroundColor = ContextSessionData.getInstance().bubble_left_bg_color;
        } else if(type == 3){
            currentBackgroundColor = ContextSessionData.getInstance().bubble_right_text_color;
        } else {
            currentBackgroundColor = ContextSessionData.getInstance().bubble_right_bg_color;
        }

        // The color-wheel dialog starts on the slot's current color. The live selection listener
        // and the Cancel handler are both empty, so nothing in the session changes unless "Pick"
        // is pressed.
        ColorPickerDialogBuilder
                .with(getContext())
                .setTitle("Choose color")
                .initialColor(currentBackgroundColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton("Pick", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        // type is final so this anonymous listener can capture it. The branch
                        // order mirrors the read in openColorChooser, so a pick writes back to the
                        // same slot it started from.
                        if(type == 1){
                            ContextSessionData.getInstance().bubble_left_text_color = selectedColor;
                        } else if(type == 2){
                            ContextSessionData.getInstance().bubble_left_bg_color = selectedColor;
                        } else if(type == 3){
                            ContextSessionData.getInstance().bubble_right_text_color = selectedColor;
                        } else {
                            ContextSessionData.getInstance().bubble_right_bg_color = selectedColor;
                        }

                        // The value is saved before updateUI so the stored value and the repainted
                        // swatch agree. Only the chosen slot changes; the other three are written
                        // back unchanged.
                        ContextSessionData.getInstance().overwritePrefData();

                        updateUI();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }

    /********************/
    /** Event classes  **/
    /******************/
    public static class BubbleFragmentBackClickMessageEvent {}

}
