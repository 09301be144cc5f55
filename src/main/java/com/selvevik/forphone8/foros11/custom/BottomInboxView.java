/*
 * A slide-up action bar with a read button and a delete button; it passes taps to an
 * OnBottomInboxClick listener, if one is set. At construction it inflates its layout, wires the
 * two buttons and colours them from the toolbar.bottom_inbox_view section of the session theme
 * JSON. It then schedules its own hide. showView and hideView share one animator field, so a new
 * slide cancels the one still running. The host calls updateUI whenever the marked set changes; it
 * relabels the read button and turns delete on or off.
 */
package com.selvevik.forphone8.foros11.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.entity.ItemThreadMessage;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomInboxView extends FrameLayout {

    public BottomInboxView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BottomInboxView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * May stay null; both click handlers check it, so taps before setOnBottomInboxClick are
     * ignored.
     */
    private OnBottomInboxClick onBottomInboxClick;
    View rootView;

    TextView tv_read;
    TextView tv_delete;
    /**
     * The theme's colour of an enabled delete button.
     */
    int deleteColor = Color.parseColor("#007aff");
    FrameLayout fl_container;
    View divider;

    private void initView() {
        // With attachToRoot true, inflate returns this view itself, so rootView is the bar and the
        // lookups below search its new children.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_inbox_layout,  this, true);

        tv_read = rootView.findViewById(R.id.tv_read);
        tv_delete = rootView.findViewById(R.id.tv_delete_all);
        fl_container = rootView.findViewById(R.id.fl_container);
        divider = rootView.findViewById(R.id.divider);

        tv_read.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBottomInboxClick != null) {
                    onBottomInboxClick.onReadClick();
                }
            }
        });

        tv_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Ultility.log("onDeleteClick");
                if(onBottomInboxClick != null){
                    onBottomInboxClick.onDeleteClick();
                }
            }
        });

        // The bar starts hidden once it has been laid out
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideView();
            }
        }, 500);

        // A missing key throws JSONException at that lookup, so later assignments are skipped and
        // earlier ones remain; deleteColor keeps its default unless its own key is read.
        try{
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile
                    .getJSONObject("toolbar")
                    .getJSONObject("bottom_inbox_view");

            tv_read.setTextColor(Color.parseColor(jsonObject.getString("tv_read_color")));
            deleteColor = Color.parseColor(jsonObject.getString("tv_delete_all_color"));
            tv_delete.setTextColor(deleteColor);
            fl_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Shared by showView and hideView, so only one slide animation is tracked at a time.
     */
    ViewAnimator viewAnimator;

    public void showView(){
        // Cancels any running slide, so a show during a hide (or the reverse) does not leave two
        // animations writing translationY.
        if(viewAnimator != null){
            viewAnimator.cancel();
            viewAnimator = null;
        }

        // Slides from one full height below (translationY = getHeight()) up to 0 in 300 ms.
        // Visibility is restored at the start because hideView leaves the view GONE.
        viewAnimator = ViewAnimator.animate(BottomInboxView.this)
                .translationY(getHeight(), 0)
                .onStart(new AnimationListener.Start() {
                    @Override
                    public void onStart() {
                        BottomInboxView.this.setVisibility(VISIBLE);
                    }
                })
                .duration(300)
                .start();
    }

    public void hideView(){
        if(viewAnimator != null){
            viewAnimator.cancel();
            viewAnimator = null;
        }

        // Reverse slide from 0 down by its own height. GONE is set only when the animation stops,
        // so the bar stays visible while it moves.
        viewAnimator = ViewAnimator.animate(BottomInboxView.this)
                .translationY(0, getHeight())
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        BottomInboxView.this.setVisibility(GONE);
                    }
                })
                .duration(300)
                .start();
    }

    /**
     * Only the size of the marked list is read, and that list must be non-null. Example: an empty
     * list gives "Read All" and a grey, disabled delete button. One marked id gives "Read" and an
     * enabled delete button in the theme colour.
     */
    public void updateUI(ArrayList<ItemThreadMessage> arrConversation, ArrayList<Long> arrThreadIdMarkToDelete){

        if(arrThreadIdMarkToDelete.size() == 0){
            tv_read.setText("Read All");

            tv_delete.setTextColor(Color.parseColor("#cdcdcd"));
            // A disabled view does not deliver clicks, so onDeleteClick cannot fire while nothing
            // is marked.
            tv_delete.setEnabled(false);
        }else{
            tv_read.setText("Read");

            tv_delete.setTextColor(deleteColor);
            tv_delete.setEnabled(true);
        }
    }

    public void setOnBottomInboxClick(OnBottomInboxClick onBottomInboxClick) {
        this.onBottomInboxClick = onBottomInboxClick;
    }

    public interface OnBottomInboxClick{
        void onReadClick();
        void onDeleteClick();
    }

}
