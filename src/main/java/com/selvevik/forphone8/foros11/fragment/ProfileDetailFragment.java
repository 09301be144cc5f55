/*
 * Shows the details of one message thread: an avatar, a combined recipient name, a call button, a
 * shortcut into the device contacts, and a do-not-disturb switch stored as Realm Contact rows
 * keyed by phone number. newInstance puts the thread in the arguments, onCreate reads it back,
 * onCreateView inflates the layout, and onViewCreated fills the views, wires the listeners and
 * applies colours and icons from the session theme JSON. The Realm instance and the contacts query
 * result are opened in onViewCreated and shared with the do-not-disturb listener until
 * onDestroyView closes the instance. Tapping Done only posts an EventBus event, so whoever
 * subscribes to it decides what happens next.
 */
package com.selvevik.forphone8.foros11.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.selvevik.forphone8.foros11.ContextSessionData;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.entity.Contact;
import com.selvevik.forphone8.foros11.entity.ItemThreadMessage;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;
import com.selvevik.forphone8.foros11.smsUltils.PhoneCallUltils;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileDetailFragment extends BaseFragment {

    /**
     * Set in onCreate. Its numbers, names, recipient_ids and uriPhotos arrays are read side by
     * side, so the same index refers to the same recipient.
     */
    public ItemThreadMessage itemThreadMessage;
    /**
     * Contact rows whose phoneNumber equals the thread's first number. It stays null when the
     * thread has no numbers, and then the do-not-disturb listener does nothing.
     */
    private RealmResults<Contact> contacts;
    private Realm realm;

    public static final String PROFILE_DETAIL_FRAGMENT = "ProfileDetailFragment";

    /**
     * The thread goes into the arguments, so a fragment that the system recreates reads it back in
     * onCreate before the view is built.
     */
    public static ProfileDetailFragment newInstance(ItemThreadMessage itemThreadMessage) {
        ProfileDetailFragment profileDetailFragment = new ProfileDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemThreadMessage", itemThreadMessage);
        profileDetailFragment.setArguments(bundle);
        return profileDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one used in newInstance. A fragment built without newInstance has
        // no arguments to read here.
        itemThreadMessage = (ItemThreadMessage) getArguments().getSerializable("itemThreadMessage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited from BaseFragment, and onViewCreated runs all of its view lookups
        // on it.
        rootView = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch on the root stops taps on empty areas from passing through
                // to views behind this fragment.
                return true;
            }
        });

        TextView tv_done = rootView.findViewById(R.id.tv_done);
        final ImageView imv_avatar = rootView.findViewById(R.id.imv_avatar);
        TextView tv_name = rootView.findViewById(R.id.tv_name);
        ImageView imv_call = rootView.findViewById(R.id.imv_call);
        LinearLayout ll_info = rootView.findViewById(R.id.ll_info);
        TextView tv_send_current_location = rootView.findViewById(R.id.tv_send_current_location);
        TextView tv_share_my_location = rootView.findViewById(R.id.tv_share_my_location);
        final LinearLayout ll_do_not_disturb = rootView.findViewById(R.id.ll_do_not_disturb);
        final ImageView imv_do_not_disturb = rootView.findViewById(R.id.imv_do_not_disturb);

        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        ImageView imv_brown_arrow = rootView.findViewById(R.id.imv_brown_arrow);

        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        TextView tv_dnd = rootView.findViewById(R.id.tv_dnd);
        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);

        // The do-not-disturb listener runs its transactions on this instance; onDestroyView closes
        // it.
        realm = Realm.getDefaultInstance();

        //get status of item_do_not_disturb
        if (itemThreadMessage.numbers.length > 0) {
            // Only the first number is checked, even in a group thread.
            contacts = realm.where(Contact.class)
                    .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                    .findAll();
            if (contacts.size() > 0) {
                // Only the first matching row sets the switch icon. With no match, the icon from
                // the layout stays as it is.
                imv_do_not_disturb.setImageResource(contacts.get(0).isDND ? R.drawable.switch_on : R.drawable.switch_off);
            }
        }

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ProfileDetailDoneClickMessageEvent());
            }
        });

        // Only the first photo URI is loaded. It is decoded as a bitmap, and the avatar is set
        // when the image is ready.
        Glide.with(getContext())
                .load(itemThreadMessage.uriPhotos[0])
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        imv_avatar.setImageBitmap(resource);
                    }
                });

        // For one recipient the name is the contact name, else the number, else "Anonymous". For
        // several recipients the parts are joined with " & ", and a blank entry becomes
        // "Anonymous" plus its 1-based position. For example, names ["Ann","",""] and numbers
        // ["1","555",""] give "Ann & 555 & Anonymous3". With no recipient ids the name stays
        // empty.
        String name = "";
        if (itemThreadMessage.recipient_ids.length == 1) {
            if (!itemThreadMessage.names[0].equals("")) {
                name += itemThreadMessage.names[0];
            } else if (!itemThreadMessage.numbers[0].equals("")) {
                name += itemThreadMessage.numbers[0];
            } else {
                name = "Anonymous";
            }
        } else if (itemThreadMessage.recipient_ids.length > 1) {
            for (int i = 0; i < itemThreadMessage.recipient_ids.length; i++) {
                if (!itemThreadMessage.names[i].equals("")) {
                    name = name + (i == 0 ? ("" + itemThreadMessage.names[i]) : (" & " + itemThreadMessage.names[i]));
                } else {
                    if (!itemThreadMessage.numbers[i].equals("")) {
                        name = name + (i == 0 ? ("" + itemThreadMessage.numbers[i]) : (" & " + itemThreadMessage.numbers[i]));
                    } else {
                        name = name + (i == 0 ? ("Anonymous" + (i + 1)) : (" & Anonymous" + (i + 1)));
                    }
                }
            }
        }

        tv_name.setText(name);

        imv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first number is dialled. If the call permission is missing, the
                // permission is requested, but the call is not repeated here.
                if (itemThreadMessage.numbers.length != 0) {
                    try {
                        PhoneCallUltils.makePhoneCall(getContext(), itemThreadMessage.numbers[0]);
                    } catch (PhoneCallUltils.NoPhoneCallPermissionException e) {
                        e.printStackTrace();
                        PhoneCallUltils.askPhoneCallPermission(getActivity());
                    }
                }
            }
        });

        ll_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty first name is taken to mean the number is already a saved contact,
                // which is opened for editing. A blank name opens the show-or-create screen for
                // the number instead.
                if (itemThreadMessage.names.length != 0 && itemThreadMessage.numbers.length != 0) {
                    if (!itemThreadMessage.names[0].isEmpty()) {
                        Uri lookupUri = Uri.withAppendedPath(
                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(itemThreadMessage.numbers[0]));
                        // PhoneLookup matches the number against saved contacts. The _ID and
                        // LOOKUP_KEY columns are read from the first matching row.
                        Cursor mcursor = getContext().getContentResolver().query(lookupUri, null, null, null, null);

                        if (mcursor != null) {
                            // A number that no longer finds its contact opens nothing.
                            if (!mcursor.moveToFirst()) {
                                mcursor.close();
                                return;
                            }
                            int idIdx = mcursor.getColumnIndex(ContactsContract.Contacts._ID);
                            int idKey = mcursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                            long idContact = mcursor.getLong(idIdx);
                            String lookup = mcursor.getString(idKey);
                            mcursor.close();

                            Intent editIntent = new Intent(Intent.ACTION_EDIT);
                            // The lookup URI combines the id and the lookup key so the edit screen
                            // can find the contact. The finishActivityOnSaveCompleted extra asks
                            // the contacts app to return here after saving.
                            Uri uri = ContactsContract.Contacts.getLookupUri(idContact, lookup);
                            editIntent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            editIntent.putExtra("finishActivityOnSaveCompleted", true);
                            getContext().startActivity(editIntent);
                        }
                    } else {
                        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + itemThreadMessage.numbers[0]));
                        // EXTRA_FORCE_CREATE goes straight to creating a contact instead of first
                        // asking whether to add to an existing one.
                        intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        getContext().startActivity(intent);
                    }

                }
            }
        });

        // Both location actions are shown dimmed and cannot be tapped. The theme below only
        // changes their colours.
        tv_send_current_location.setAlpha(0.5f);
        tv_send_current_location.setEnabled(false);
        tv_share_my_location.setAlpha(0.5f);
        tv_share_my_location.setEnabled(false);

        ll_do_not_disturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three cases. If rows exist and the first has do-not-disturb on, every
                // row is deleted, because turning the switch off removes the record. If rows exist
                // with it off, every row is set on. If there are no rows, one row per thread
                // number is created with the flag on.
                if (contacts != null && contacts.size() > 0) {
                    boolean isDND = false;
                    if (!contacts.get(0).isDND) {
                        isDND = true;
                    }

                    if (!isDND) {
                        realm.beginTransaction();
                        // Walking from the end keeps each index valid even if the results shrink
                        // as rows are deleted.
                        for (int i = contacts.size() - 1; i >= 0; i--) {
                            contacts.get(i).deleteFromRealm();
                        }
                        realm.commitTransaction();
                    } else {
                        realm.beginTransaction();
                        for (int i = 0; i < contacts.size(); i++) {
                            contacts.get(i).isDND = true;
                        }
                        realm.commitTransaction();
                    }

                    if (itemThreadMessage.numbers.length > 0) {
                        // The query is run again so contacts shows the new state. After a delete
                        // it is empty, so the next tap takes the create branch.
                        contacts = realm.where(Contact.class)
                                .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                                .findAll();
                    }
                    // The icon follows the value just written, not a fresh read of the rows.
                    imv_do_not_disturb.setImageResource(isDND ? R.drawable.switch_on : R.drawable.switch_off);
                } else if (contacts != null && contacts.size() == 0) {
                    if (itemThreadMessage.numbers.length > 0 && itemThreadMessage.names.length > 0) {
                        realm.beginTransaction();
                        // One Contact is created per number, and its name is taken from names at
                        // the same index. This relies on names having an entry for every number.
                        for (int i = 0; i < itemThreadMessage.numbers.length; i++) {
                            Contact contact = realm.createObject(Contact.class);
                            contact.phoneName = itemThreadMessage.names[i];
                            contact.phoneNumber = itemThreadMessage.numbers[i];
                            contact.isDND = true;
                        }
                        realm.commitTransaction();

                        if (itemThreadMessage.numbers.length > 0) {
                            // The new rows are read back for the first number only, and the icon
                            // is set from what was stored.
                            contacts = realm.where(Contact.class)
                                    .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                                    .findAll();
                            if (contacts.size() > 0) {
                                imv_do_not_disturb.setImageResource(contacts.get(0).isDND ? R.drawable.switch_on : R.drawable.switch_off);
                            }
                        }

                    }
                }
            }
        });

        try {
            // Styles come from the fragment.profile_detail_fragment object of the theme file.
            // rootThemePath is placed in front of the icon file names, which are then loaded from
            // the app assets.
            JSONObject profileDetail = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("profile_detail_fragment");
            String rootThemePath = ContextSessionData.getInstance().theme_path;

            // Each getString throws JSONException if its key is missing. Styling then stops at
            // that point, and the remaining views keep their layout defaults.
            fl_toolbar.setBackgroundColor(Color.parseColor(profileDetail.getString("fl_toolbar_background")));
            tv_done.setTextColor(Color.parseColor(profileDetail.getString("tv_done_text_color")));
            tv_title.setTextColor(Color.parseColor(profileDetail.getString("tv_title_text_color")));
            ll_info.setBackgroundColor(Color.parseColor(profileDetail.getString("ll_info_background_color")));
            tv_name.setTextColor(Color.parseColor(profileDetail.getString("tv_name_text_color")));
            Glide.with(getContext()).load("file:///android_asset/" + rootThemePath + profileDetail.getString("imv_call_icon"))
                    .into(imv_call);
            Glide.with(getContext()).load("file:///android_asset/" + rootThemePath + profileDetail.getString("imv_brown_arrow_icon"))
                    .into(imv_brown_arrow);
            fl_toolbar.setBackgroundColor(Color.parseColor(profileDetail.getString("fl_toolbar_background")));
            tv_send_current_location.setTextColor(Color.parseColor(profileDetail.getString("tv_send_current_location_text_color")));
            tv_share_my_location.setTextColor(Color.parseColor(profileDetail.getString("tv_share_my_location_text_color")));
            ll_do_not_disturb.setBackgroundColor(Color.parseColor(profileDetail.getString("ll_do_not_disturb_background_color")));
            tv_send_current_location.setBackgroundColor(Color.parseColor(profileDetail.getString("tv_send_current_location_background_color")));
            tv_share_my_location.setBackgroundColor(Color.parseColor(profileDetail.getString("tv_share_my_location_text_color_background_color")));

            tv_dnd.setTextColor(Color.parseColor(profileDetail.getString("tv_dnd_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(profileDetail.getString("background_color")));

            // All six dividers use the same colour key.
            divider1.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(profileDetail.getString("divider_background_color")));

        } catch (JSONException e) {
            // Views styled before the missing key keep their new colours. Views after it keep
            // their layout defaults.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // This closes the instance opened in onViewCreated, so Realm must be opened again if the
        // view is recreated.
        realm.close();
        super.onDestroyView();
    }

    @Override
    public void updateUI() {
    }

    /**
     * This event has no fields. A subscriber knows that Done was tapped just from receiving this
     * type.
     */
    public static class ProfileDetailDoneClickMessageEvent {

    }
}
