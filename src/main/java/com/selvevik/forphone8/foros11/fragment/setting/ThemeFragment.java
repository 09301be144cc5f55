/*
 * Shows a settings screen that lets the user pick one of the bundled themes and then restarts the
 * main activity to apply it. onViewCreated styles the toolbar, title, back icon and divider from
 * the "theme_fragment" section of the current theme JSON. It then fills a two-column grid with one
 * cell per FOLDER_NAME entry. Each cell shows an asset thumbnail, and a checked mark when its
 * folder equals the session's theme_path. Confirming a cell stores the new theme through
 * ContextSessionData and relaunches MainActivity, while the back icon only posts an EventBus
 * event.
 */
package com.selvevik.forphone8.foros11.fragment.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeFragment extends BaseFragment {
    public static final String THEME_FRAGMENT = "ThemeFragment";
    /**
     * Asset folder prefixes, one per grid cell in this order. Each ends with a slash so file names
     * such as "thumb.jpg" can be appended directly, and the same strings are compared with
     * theme_path to mark the active theme.
     */
    public static final String FOLDER_NAME[] = {
            "theme/default/", "theme/black/"
    };

    public static ThemeFragment newInstance() {
        ThemeFragment fragment = new ThemeFragment();
        return fragment;
    }

    /**
     * Empty marker posted when the back icon is tapped; the fragment does not close itself, so a
     * subscriber must handle it.
     */
    public static class ThemeFragmentBackClickMessageEvent {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_theme, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View divider = rootView.findViewById(R.id.divider);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        LinearLayout ll_content_container = rootView.findViewById(R.id.ll_content_container);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        TextView tv_choose_theme = rootView.findViewById(R.id.tv_choose_theme);
        RecyclerView rv_theme = rootView.findViewById(R.id.rv_theme);
        rv_theme.setLayoutManager(new GridLayoutManager(getContext(), 2));
        rv_theme.setAdapter(new ThemeAdapter());
        // Returning true consumes every touch that reaches the root view, so taps on empty areas
        // are not passed to views behind this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ThemeFragmentBackClickMessageEvent());
            }
        });
        // Each getJSONObject or getString throws JSONException on a missing key, and the catch
        // then skips the remaining styling steps, leaving those views with their layout defaults.
        try {
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("theme_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;
            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            ll_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));
            Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_back_icon")).into(imv_back);
            tv_choose_theme.setTextColor(Color.parseColor(themeJson.getString("tv_choose_theme_text_color")));
            divider.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class ThemeVH extends RecyclerView.ViewHolder {
        ImageView imv_theme;
        ImageView imv_checked;

        public ThemeVH(View itemView) {
            super(itemView);
            imv_theme = itemView.findViewById(R.id.imv_theme);
            imv_checked = itemView.findViewById(R.id.imv_checked);
        }
    }

    /**
     * Acts as the click listener for every cell and recovers the clicked cell from the view tag
     * set in onBindViewHolder.
     */
    private class ThemeAdapter extends RecyclerView.Adapter<ThemeVH> implements View.OnClickListener {

        @Override
        public ThemeVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThemeVH(LayoutInflater.from(getContext()).inflate(R.layout.item_theme_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ThemeVH holder, int position) {
            // The tag lets onClick find this holder, and through it the adapter position, from the
            // clicked view alone.
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(this);
            Glide.with(getContext()).load("file:///android_asset/" + FOLDER_NAME[position] + "thumb.jpg").into(holder.imv_theme);
            // Exact string match, so theme_path must carry the same trailing slash as the folder
            // entry to be shown as checked.
            if (ContextSessionData.getInstance().theme_path.equals(FOLDER_NAME[position])) {
                holder.imv_checked.setImageResource(R.drawable.ic_checked);
            } else {
                holder.imv_checked.setImageResource(R.drawable.ic_unchecked);
            }
        }

        @Override
        public int getItemCount() {
            return FOLDER_NAME.length;
        }

        @Override
        public void onClick(final View view) {
            // Nothing changes until the positive button is pressed; "No" only dismisses the
            // dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle("Are you sure")
                    .setPositiveButton("Change Theme", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ThemeVH themeVH = (ThemeVH) view.getTag();
                            // The position is read when the user confirms rather than when the
                            // cell was bound, so it reflects the cell's current place in the
                            // adapter.
                            int position = themeVH.getAdapterPosition();
                            ContextSessionData.getInstance().changeTheme(FOLDER_NAME[position]);
                            ContextSessionData.getInstance().overwritePrefData();
                            // CLEAR_TOP together with finish() closes this activity and brings up
                            // MainActivity again, so the screens are rebuilt after the theme
                            // change.
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mIntent);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }


    /**
     * Left empty; all styling is applied once in onViewCreated.
     */
    @Override
    public void updateUI() {

    }
}
