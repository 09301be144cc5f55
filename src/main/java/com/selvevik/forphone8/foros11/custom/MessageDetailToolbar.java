/*
 * A message-thread header with back and info buttons and a title naming the thread's recipients.
 * Taps go to an OnMessageDetailClickCallback, and the info tap also passes the entity stored by
 * setData. Text colour, background, divider and both icons come from the
 * toolbar.message_detail_toolbar section of the session theme JSON, with icons loaded by Glide
 * from assets under theme_path.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.entity.ItemThreadMessage;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailToolbar extends FrameLayout {
    public MessageDetailToolbar(@NonNull Context context) {
        super(context);
        initView();
    }

    public MessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MessageDetailToolbar(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private View rootView;

    private ImageView imv_back;
    private ImageView imv_info;
    private TextView tv_sender;
    private FrameLayout fl_content_container;
    private View divider;

    private OnMessageDetailClickCallback onMessageDetailClickCallback;

    /**
     * Null until setData runs; the info tap is ignored while it is null.
     */
    private ItemThreadMessage smsEntity;

    private void initView() {
        removeAllViews();

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.message_detail_custom_layout,  this, true);

        imv_back = rootView.findViewById(R.id.imv_back);
        imv_info = rootView.findViewById(R.id.imv_info);
        tv_sender = rootView.findViewById(R.id.tv_sender);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        divider = rootView.findViewById(R.id.divider);

        imv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onMessageDetailClickCallback != null){
                    onMessageDetailClickCallback.onBackClick();
                }
            }
        });

        imv_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(smsEntity != null && onMessageDetailClickCallback != null){
                    onMessageDetailClickCallback.onImvInfoClick(smsEntity);
                }
            }
        });

        // A missing key throws at that lookup, so the remaining theme values are skipped and
        // earlier ones remain.
        try{
            JSONObject jsonObject = ContextSessionData.getInstance().jsonThemeFile
                    .getJSONObject("toolbar")
                    .getJSONObject("message_detail_toolbar");
            String theme_path = ContextSessionData.getInstance().theme_path;

            tv_sender.setTextColor(Color.parseColor(jsonObject.getString("tv_sender")));
            Glide.with(getContext()).load("file:///android_asset/" + theme_path + jsonObject.getString("imv_back_icon")).into(imv_back);
            Glide.with(getContext()).load("file:///android_asset/" + theme_path + jsonObject.getString("imv_info_icon")).into(imv_info);
            fl_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));
            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    public void setOnMessageDetailClickCallback(OnMessageDetailClickCallback onMessageDetailClickCallback) {
        this.onMessageDetailClickCallback = onMessageDetailClickCallback;
    }

    /**
     * smsEntity must be non-null, and names and numbers must be at least as long as recipient_ids
     * with non-null entries, because each is read by the same index and compared with equals. With
     * no recipients the title is set to an empty string.
     */
    public void setData(ItemThreadMessage smsEntity){

        this.smsEntity = smsEntity;

        // Join recipients with " & ", falling back from name to number to a numbered "Anonymous"
        String senderText = "";
        // A single recipient with neither name nor number shows plain "Anonymous" with no index.
        if(smsEntity.recipient_ids.length == 1){
            if(!smsEntity.names[0].equals("")){
                senderText += smsEntity.names[0];
            }else if(!smsEntity.numbers[0].equals("")){
                senderText += smsEntity.numbers[0];
            }else{
                senderText += "Anonymous";
            }
        }else if(smsEntity.recipient_ids.length > 1){
            // Example: names {"Ann","",""} and numbers {"","555",""} give "Ann & 555 &
            // Anonymous3". The suffix is the 1-based position, not a count of unnamed recipients.
            for (int i = 0; i < smsEntity.recipient_ids.length; i++){
                if(!smsEntity.names[i].equals("")){
                    senderText += (i == 0 ? ("" + smsEntity.names[i]) : (" & " + smsEntity.names[i]));
                }else if(!smsEntity.numbers[i].equals("")){
                    senderText += (i == 0 ? ("" + smsEntity.numbers[i]) : (" & " + smsEntity.numbers[i]));
                }else{
                    senderText += (i == 0 ? ("Anonymous" + (i + 1)) : (" & Anonymous" + (i + 1)));
                }
            }
        }
        tv_sender.setText(senderText);
        Ultility.log("senderText = " + senderText);
    }

    public interface OnMessageDetailClickCallback{
        void onBackClick();
        void onImvInfoClick(ItemThreadMessage smsEntity);
    }
}
