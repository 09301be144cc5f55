/*
 * Shows the conversation list in a RecyclerView that reads MainActivity's own arrConversation
 * list, styled from the session JSON theme and optionally a blurred background image. While the
 * activity has not loaded every thread, the adapter adds one trailing spinner row, and binding it
 * posts a LoadMoreDataMessageEvent unless a loader is already running. In edit mode a row click
 * toggles its thread id in arrThreadIdMarkToDelete and refreshes the activity's bottom view.
 * Otherwise a click posts an OpenMessageDetailMessageEvent with the row position. Swipe callbacks
 * track the one open row so a new swipe closes the previous one. Code that changes arrConversation
 * must call the matching notify method so row positions stay in step with the list.
 */
package com.selvevik.forphone8.foros11.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.swipe.SwipeLayout;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.activity.MainActivity;
import com.selvevik.forphone8.foros11.entity.ItemThreadMessage;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;
import com.selvevik.forphone8.foros11.smsUltils.SMSUltils;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import java.util.ArrayList;
import java.util.Arrays;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends BaseFragment {
    public static final boolean IS_FAKE = false;

    public static InboxFragment newInstance() {
        InboxFragment inboxFragment = new InboxFragment();
        return inboxFragment;
    }

    private RecyclerView rv_sms;
    private FrameLayout fl_content_container;
    private ImageView imv_overlay;
    private LinearLayoutManager layoutManager;

    String[] names = {"Sam Doe", "Kim Roe", "Pat Lane", "Lee Brook", "Family", "Max Field", "Jo Marsh", "Quinn", "UMass", "Robin", "Casey", "Drew"};
    String[] message = {"At 8h45 pm, play football in the marica stadium",
            "Hehe",
            "I have a song for you, its called want u back",
            "From totally awesome teeth, Hi, we have an opening at 2:00",
            "Thank so much",
            "Your mom is hk people",
            "You are currently in 'dogfood' as 'ak'",
            "Hey, Sexy!!!",
            "The Early English Text Society, present, past and future",
            "Am here, it's rainy",
            "Open the package",
            "Was sunny in los gatos"};

    public SMSAdapter adapter;
    /**
     * Assigned the activity's list object itself, so additions made by the activity appear here
     * once the adapter is notified, and removals made here change the activity's list.
     */
    private ArrayList<ItemThreadMessage> arrConversation;
    /**
     * Thread ids selected in edit mode. It is recreated with each view, emptied when edit mode
     * ends, and passed to the bottom view after every toggle.
     */
    public ArrayList<Long> arrThreadIdMarkToDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here rather than in onCreateView, because rootView is only assigned
        // there.
        rv_sms = rootView.findViewById(R.id.rv_sms);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        imv_overlay = rootView.findViewById(R.id.imv_overlay);

        arrThreadIdMarkToDelete = new ArrayList<>();

        arrConversation = ((MainActivity) getActivity()).arrConversation;

        adapter = new SMSAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        rv_sms.setLayoutManager(layoutManager);
        rv_sms.setAdapter(adapter);

        // The blurred background is loaded only when a custom background URI is set and the custom
        // background option is on.
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("") && ContextSessionData.getInstance().customBackgroundOn) {
            Glide.with(getContext())
                    .load(ContextSessionData.getInstance().backgroundImageUri)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                              @Override
                              public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                  // Any exception, for example when the fragment has lost its
                                  // context before the image arrives, leaves the overlay
                                  // unchanged.
                                  try {
                                      int newHeight = Ultility.getScreenHeight(getContext());
                                      // Scales the image to screen height and keeps its aspect
                                      // ratio. A 1000x500 bitmap on a 2000 px screen becomes
                                      // 2000/500*1000 = 4000 px wide. The float cast stops a
                                      // height larger than the screen from truncating the ratio to
                                      // 0.
                                      int newWidth = (int) ((float)newHeight / resource.getHeight() * resource.getWidth());
                                      Bitmap bitmap = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                                      Blurry.with(getContext()).radius(ContextSessionData.getInstance().blurRadius).async().from(bitmap).into(imv_overlay);
                                  } catch (Exception ignored) {

                                  }
                              }
                          }
                    );
        }

        try {
            // If a theme key is missing, a JSONException is logged and the container keeps its
            // layout background.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment");
            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateUI() {
        Ultility.log("update UI ...");
        adapter.notifyDataSetChanged();
    }

    /**
     * Visible positions are read before notifying, so the check uses the layout as it was before
     * the insert.
     */
    public void notifyItemAddWithRange(int position, int range) {
        if (adapter != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();

            if (range == 1) {
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyItemRangeInserted(position, range);
            }

            // Scrolls only for an insert at position 0 while row 0 is fully visible, which means
            // the user is at the top of the list. Example: first=0, last=5, insert at 0 scrolls to
            // keep the new row in view. If the user has scrolled down to first=3, nothing moves.
            // No fully visible row gives -1 for both bounds, so there is no scroll.
            if (position >= firstPosition && position <= lastPosition) {
                if (position == 0) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }
    }

    public void notifyItemChange(int position, int range) {
        if (adapter != null) {
            if (range == 1) {
                adapter.notifyItemChanged(position);
            } else {
                adapter.notifyItemRangeChanged(position, range);
            }
        }
    }

    public void notifyDataSetChange() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyDataRemove(int position, int range) {
        if (adapter != null) {
            if (range == 1) {
                adapter.notifyItemRemoved(position);
            } else {
                adapter.notifyItemRangeRemoved(position, range);
            }
        }
    }

    /**
     * Entering edit mode closes any swiped-open row. Leaving edit mode drops all selections.
     * Either way every row is rebound so the checkbox and swipe settings match the new mode.
     */
    public void requestEditModeStateChange(boolean isEditing) {
        if (adapter != null) {
            if (isEditing) {
                adapter.closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            } else {
                arrThreadIdMarkToDelete.clear();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter is also the click and swipe listener for every row, so the swipe state fields
     * below are shared by all rows.
     */
    private class SMSAdapter extends RecyclerView.Adapter<SMSVH> implements View.OnClickListener, SwipeLayout.SwipeListener {

        /**
         * Row that last reported opening or open. It is null once that row starts or finishes
         * closing.
         */
        private SwipeLayout currentOpenSwipeLayout = null;
        /**
         * Set whenever a row opens. The next non-edit click is then consumed instead of opening a
         * thread.
         */
        private boolean shouldDismissNextTouch = false;

        @Override
        public SMSVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SMSVH(LayoutInflater.from(getContext()).inflate(R.layout.item_sms_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(final SMSVH holder, final int position) {
            // Positions at or past the list size are the trailing loading row.
            if (position < arrConversation.size()) {
                try {
                    // In edit mode the checkbox shows and right swipe is off. The mark is found by
                    // a linear scan of the selected ids. Long and long compare by value here
                    // because the Long unboxes. Exceptions, for example a detached activity, skip
                    // this step.
                    if (((MainActivity) getActivity()).isEditing) {
                        holder.showChecker();
                        holder.swipe_layout.setRightSwipeEnabled(false);
                        boolean isMark = false;
                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(position).threadId) {
                                isMark = true;
                                break;
                            }
                        }
                        holder.imv_checked.setImageResource(isMark ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    } else {
                        holder.swipe_layout.setRightSwipeEnabled(true);
                        holder.hideChecker();
                    }
                } catch (Exception ignored) {

                }
                // The tag lets the shared onClick find this row's holder and its current position.
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(this);
                // Removed first, so a rebound row keeps a single listener.
                holder.swipe_layout.removeSwipeListener(this);
                holder.swipe_layout.addSwipeListener(this);

                final ItemThreadMessage smsEntity = arrConversation.get(position);

                holder.tv_clear.setTag(holder);
                // The position is read when the button is clicked, not the bound position, because
                // earlier removals shift rows. The thread is deleted as a one-element id list,
                // then removed from the shared list, and the adapter is notified.
                holder.tv_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long threadId = arrConversation.get(holder.getAdapterPosition()).threadId;
                        SMSUltils.startDelete(getContext(), false, new ArrayList<Long>(Arrays.asList(threadId)));
                        arrConversation.remove(holder.getAdapterPosition());
                        adapter.notifyItemRemoved(holder.getAdapterPosition());
                    }
                });

                // A read value of 0 means unread, shown in bold with the theme's unread colors.
                // Any other value gets the normal style and read colors.
                if (smsEntity.read == 0) {
                    holder.tv_receive_time.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.tv_message_content.setTypeface(Typeface.DEFAULT_BOLD);

                    try {
                        JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment").getJSONObject("SMSVH");
                        holder.tv_receive_time.setTextColor(Color.parseColor(themeJson.getString("tv_receive_time_text_color_unread")));
                        holder.tv_message_content.setTextColor(Color.parseColor(themeJson.getString("tv_message_content_text_color_unread")));
                    } catch (JSONException e) {

                    }
                } else {
                    // Resetting the typeface is needed because a recycled holder may still be bold
                    // from an unread thread.
                    holder.tv_receive_time.setTypeface(null, Typeface.NORMAL);
                    holder.tv_message_content.setTypeface(null, Typeface.NORMAL);

                    try {
                        JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment").getJSONObject("SMSVH");
                        holder.tv_receive_time.setTextColor(Color.parseColor(themeJson.getString("tv_receive_time_text_color_read")));
                        holder.tv_message_content.setTextColor(Color.parseColor(themeJson.getString("tv_message_content_text_color_read")));
                    } catch (JSONException e) {

                    }
                }

                // One recipient shows their name, else their number, else "Anonymous". Several
                // recipients are joined with " & ", and any with neither name nor number becomes
                // "Anonymous" plus a 1-based index. Example: names ["Ann","",""] and numbers
                // ["","555",""] give "Ann & 555 & Anonymous3". With zero recipients the text is
                // empty. names and numbers need at least as many entries as recipient_ids.
                String senderText = "";
                if (smsEntity.recipient_ids.length == 1) {
                    if (!smsEntity.names[0].equals("")) {
                        senderText += smsEntity.names[0];
                    } else if (!smsEntity.numbers[0].equals("")) {
                        senderText += smsEntity.numbers[0];
                    } else {
                        senderText = "Anonymous";
                    }
                } else if (smsEntity.recipient_ids.length > 1) {
                    for (int i = 0; i < smsEntity.recipient_ids.length; i++) {
                        if (!smsEntity.names[i].equals("")) {
                            senderText += ((i == 0 ? "" : " & ") + smsEntity.names[i]);
                        } else if (!smsEntity.numbers[i].equals("")) {
                            senderText += ((i == 0 ? "" : " & ") + smsEntity.numbers[i]);

                        } else {
                            senderText += ((i == 0 ? "Anonymous" + (i + 1) : " & Anonymous" + (i + 1)));

                        }
                    }
                }

                holder.tv_sender.setText(senderText);
                holder.tv_message_content.setText("" + smsEntity.body);
                holder.tv_receive_time.setText(Ultility.getTimeAgo(smsEntity.date));

                // The avatar is loaded only when the first photo URI exists and is non-empty; else a
                // recycled row's avatar is cleared. Loading into the view's own target, or clearing
                // it, cancels the row's earlier load.
                if (smsEntity.uriPhotos.length != 0 && !smsEntity.uriPhotos[0].equals("")) {
                    Glide.with(getContext()).load(smsEntity.uriPhotos[0]).asBitmap().into(new BitmapImageViewTarget(holder.imv_avatar));
                } else {
                    Glide.clear(holder.imv_avatar);
                    holder.imv_avatar.setImageDrawable(null);
                }

                // A recycled holder may last have been the loading row, so the spinner is hidden
                // and the content shown again.
                holder.progress_bar.setVisibility(View.GONE);
                holder.ll_conversation_container.setVisibility(View.VISIBLE);
            } else {
                // The loading row gets no swipe, no swipe listener and no click action, so the
                // spinner can't open or delete anything.
                holder.swipe_layout.setRightSwipeEnabled(false);
                holder.swipe_layout.removeSwipeListener(this);
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(null);
                holder.progress_bar.setVisibility(View.VISIBLE);
                holder.ll_conversation_container.setVisibility(View.GONE);
                MainActivity mainActivity = (MainActivity) getActivity();
                // No event is posted while currentSMSLoader is non-null or once all threads are
                // loaded. This keeps repeated binds of the spinner row from asking for the same
                // page again.
                if (mainActivity.currentSMSLoader == null && !mainActivity.isLoadAllSMS) {
                    EventBus.getDefault().post(new LoadMoreDataMessageEvent());
                }
            }
        }

        @Override
        public int getItemCount() {
            MainActivity mainActivity = (MainActivity) getActivity();
            // Adds one row for the spinner until every thread is loaded. Example: 20 threads not
            // all loaded gives 21 rows, and position 20 is the spinner.
            return mainActivity.isLoadAllSMS ? arrConversation.size() : arrConversation.size() + 1;
        }

        @Override
        public void onClick(View v) {
            try {
                if (((MainActivity) getActivity()).isEditing) {
                    // In edit mode a click toggles this row's thread id. Example: with selection
                    // [7] and thread 7 clicked, the selection becomes empty and the icon turns
                    // unchecked.
                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
                    final int position = holder.getAdapterPosition();

                    int index = -1;
                    for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                        if (arrConversation.get(position).threadId == arrThreadIdMarkToDelete.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    if (index < 0) {
                        arrThreadIdMarkToDelete.add(arrConversation.get(position).threadId);
                    } else {
                        // index is an int, so remove(int) removes by position rather than
                        // searching for a Long value.
                        arrThreadIdMarkToDelete.remove(index);
                    }

                    // Only this row's icon is refreshed. The bottom view then gets the whole list
                    // and the selection.
                    if (holder instanceof SMSVH) {
                        boolean isMark = false;
                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(position).threadId) {
                                isMark = true;
                                break;
                            }
                        }
                        ((SMSVH) holder).imv_checked.setImageResource(isMark ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    }

                    ((MainActivity) getActivity()).bottom_view.updateUI(arrConversation, arrThreadIdMarkToDelete);
                } else {
                    // Outside edit mode, the first click after a swipe opens is consumed. The next
                    // click closes any open row, and only a click with no row open posts the
                    // detail event.
                    if (shouldDismissNextTouch) {
                        shouldDismissNextTouch = false;
                    } else if (currentOpenSwipeLayout != null) {
                        closeAndReleasecurrentOpenSwipeLayoutIffPossible();
                    } else {
                        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
                        int position = holder.getAdapterPosition();
                        EventBus.getDefault().post(new OpenMessageDetailMessageEvent(position));
                    }
                }
            } catch (Exception ignored) {

            }
        }

        /**
         * Called when a swipe starts to open. A different row already open is closed first, then
         * this row is recorded and the next click is set to be consumed.
         */
        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }

            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        /**
         * Repeats the onStartOpen steps, so the state stays right whether the library reports the
         * start of the swipe, the finished open, or both.
         */
        @Override
        public void onOpen(SwipeLayout layout) {
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }

            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        /**
         * Cleared only when the closing row is the recorded one, so a late close from an older row
         * can't clear a newer open row.
         */
        @Override
        public void onStartClose(SwipeLayout layout) {
            if (currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (currentOpenSwipeLayout == layout) {
                currentOpenSwipeLayout = null;
            }
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

        }

        //returns a bool indicating whether a swipeLayout has been dismissed or not
        private boolean closeAndReleasecurrentOpenSwipeLayoutIffPossible() {
            boolean result = false;
            if (currentOpenSwipeLayout != null) {
                // The field is cleared directly, so it is null on return whether or not close()
                // reports back through onStartClose or onClose.
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                result = true;
            }

            return result;
        }
    }

    /**
     * Looks up each row's views once and applies theme colors and icons at creation. Binding later
     * resets the checker visibility and text styles.
     */
    private class SMSVH extends RecyclerView.ViewHolder {
        ImageView imv_avatar;
        TextView tv_sender;
        TextView tv_receive_time;
        TextView tv_message_content;
        ProgressBar progress_bar;
        LinearLayout ll_conversation_container;
        ImageView imv_right_arrow;
        SwipeLayout swipe_layout;
        TextView tv_clear;
        View divider;
        ImageView imv_checked;

        public SMSVH(View itemView) {
            super(itemView);

            imv_avatar = itemView.findViewById(R.id.imv_avatar);
            tv_sender = itemView.findViewById(R.id.tv_sender);
            tv_receive_time = itemView.findViewById(R.id.tv_receive_time);
            tv_message_content = itemView.findViewById(R.id.tv_message_content);
            progress_bar = itemView.findViewById(R.id.progress_bar);
            ll_conversation_container = itemView.findViewById(R.id.ll_conversation_container);
            imv_right_arrow = itemView.findViewById(R.id.imv_right_arrow);

            swipe_layout = itemView.findViewById(R.id.swipe_layout);
            // PullOut slides the delete button in beside the row content instead of uncovering it
            // underneath.
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            tv_clear = itemView.findViewById(R.id.tv_clear);
            divider = itemView.findViewById(R.id.divider);
            imv_checked = itemView.findViewById(R.id.imv_checked);

            // Sets the checker visibility at creation to match the current edit mode. Each bind
            // sets it again.
            try {
                if (((MainActivity) getActivity()).isEditing) {
                    showChecker();
                } else {
                    hideChecker();
                }
            } catch (Exception ignored) {

            }

            try {
                JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment").getJSONObject("SMSVH");
                String themePath = ContextSessionData.getInstance().theme_path;

                tv_clear.setBackgroundColor(Color.parseColor(themeJson.getString("tv_clear_background_color")));
                tv_clear.setTextColor(Color.parseColor(themeJson.getString("tv_clear_color")));
                Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_checked_icon")).into(imv_checked);
                tv_sender.setTextColor(Color.parseColor(themeJson.getString("tv_sender_text_color")));
                Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_right_arrow_icon")).into(imv_right_arrow);
                divider.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        void showChecker() {
            imv_checked.setVisibility(View.VISIBLE);
        }

        void hideChecker() {
            imv_checked.setVisibility(View.GONE);
        }

    }

    /**
     * Carries no data; posting it on the default EventBus signals that the loading row was bound.
     */
    public static class LoadMoreDataMessageEvent {

    }

    /**
     * Carries the clicked holder's adapter position, which is the thread's index in
     * arrConversation at click time.
     */
    public static class OpenMessageDetailMessageEvent {
        int clickPosition;

        public OpenMessageDetailMessageEvent(int clickPosition) {
            this.clickPosition = clickPosition;
        }

        public int getClickPosition() {
            return clickPosition;
        }
    }
}
