/*
 * Runs the SMS inbox screen. It pages conversation threads into arrConversation through
 * SMSUltils.readSMSThread, keeps them fresh, and stacks detail, profile and settings fragments
 * over the inbox. loadSMSData appends pages of LOAD_MESSAGE_COUNT threads, and updateSMSData
 * re-reads the loaded range and merges changes. Both report row changes to inboxFragment by list
 * index, so the list and the inbox rows must stay in the same order. Fragments reach the activity
 * through EventBus events and the toolbar and bottom-view callbacks, and each fragment pushed on
 * the back stack uses its tag as the entry name, so the top fragment can be found again by name.
 * updateTabType cross-fades between the inbox and message-detail toolbars to match the screen on
 * top.
 */
package com.selvevik.forphone8.foros11.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.firebase.driver.Phoenix;
import com.google.firebase.driver.RateDialog;
import com.selvevik.forphone8.foros11.Config;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.custom.BottomInboxView;
import com.selvevik.forphone8.foros11.custom.InboxToolbar;
import com.selvevik.forphone8.foros11.custom.MessageDetailToolbar;
import com.selvevik.forphone8.foros11.entity.ItemThreadMessage;
import com.selvevik.forphone8.foros11.fragment.InboxFragment;
import com.selvevik.forphone8.foros11.fragment.MessageDetailFragment;
import com.selvevik.forphone8.foros11.fragment.NewMessageFragment;
import com.selvevik.forphone8.foros11.fragment.ProfileDetailFragment;
import com.selvevik.forphone8.foros11.fragment.setting.BackgroundFragment;
import com.selvevik.forphone8.foros11.fragment.setting.ChangeBubbleColorFragment;
import com.selvevik.forphone8.foros11.fragment.setting.SettingFragment;
import com.selvevik.forphone8.foros11.fragment.setting.ThemeFragment;
import com.selvevik.forphone8.foros11.receiver.delivery.IncomingSmsReceiver;
import com.selvevik.forphone8.foros11.smsUltils.SMSUltils;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Takes clicks from the message-detail toolbar, the inbox toolbar and the bottom edit bar through
 * the three callback interfaces that onCreate registers.
 */
public class MainActivity extends AppCompatActivity implements
        MessageDetailToolbar.OnMessageDetailClickCallback,
        InboxToolbar.OnInboxToolbarClickListener,
        BottomInboxView.OnBottomInboxClick {

    /**
     * Used both as the fragment tag and as the back stack entry name, so looking up a back stack
     * entry's name with findFragmentByTag finds the detail fragment.
     */
    public static final String MESSAGE_DETAIL_FRAGMENT = "MessageDetailFragment";

    /**
     * Page size for loadSMSData. A returned page of any other size ends paging.
     */
    public static final int LOAD_MESSAGE_COUNT = 10;

    /**
     * Assigned in onCreate and never cleared in this class. Positions passed to its notify methods
     * are indices into arrConversation.
     */
    private InboxFragment inboxFragment;
    /**
     * Set when a detail screen is pushed. It is cleared, after its draft is saved, when back
     * navigation returns to the inbox.
     */
    public MessageDetailFragment messageDetailFragment;
    /**
     * Placed once in fl_new_message and shown or hidden over the inbox instead of being pushed on
     * the back stack. onBackPressed hides it first when it is showing.
     */
    public NewMessageFragment newMessageFragment;

    private MessageDetailToolbar message_detail_toolbar;
    private InboxToolbar inbox_toolbar;

    /**
     * Toolbar now shown. updateTabType animates only when it is asked for a different value.
     */
    private Config.MAIN_TOOLBAR_TYPE mainToolbarType;
    /**
     * Running toolbar cross-fade. updateTabType cancels it before it starts another.
     */
    ViewAnimator currentToolbarAnimator;

    public BottomInboxView bottom_view;

    /**
     * Loaded conversation threads in inbox order. Index i here is row i in inboxFragment, and both
     * loaders append to or merge into this one list.
     */
    public ArrayList<ItemThreadMessage> arrConversation = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its font handling to views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Phoenix.Init(this);
        // Realm.init runs before any fragment is added below.
        Realm.init(this);
        Ultility.startService(getBaseContext());

        inbox_toolbar = findViewById(R.id.inbox_toolbar);
        inbox_toolbar.setOnInboxToolbarClickListener(this);

        message_detail_toolbar = findViewById(R.id.message_detail_toolbar);
        message_detail_toolbar.setOnMessageDetailClickCallback(this);

        bottom_view = findViewById(R.id.bottom_view);
        bottom_view.setOnBottomInboxClick(this);

        // The new-message fragment takes fl_new_message with replace and no back stack entry, so
        // back navigation never pops it; it is only shown and hidden.
        newMessageFragment = NewMessageFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_new_message, newMessageFragment)
                .commit();

        // Starts from the first page. inboxFragment is still null here, so loadSMSData skips its
        // immediate notify, and the fragment is assigned just below.
        loadSMSData(false);

        //load inbox fragment
        inboxFragment = InboxFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_hover, inboxFragment)
                .commit();

        // Starting at INBOX means a later updateTabType(INBOX) runs no fade.
        mainToolbarType = Config.MAIN_TOOLBAR_TYPE.INBOX;

        SMSUltils.askForDefaultSmsApp(this, -1);
    }

    /**
     * Set once a page comes back empty or not exactly LOAD_MESSAGE_COUNT long. Only
     * loadSMSData(false) clears it again.
     */
    public boolean isLoadAllSMS = false;

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop. The subscribers below run on the main
        // thread, so they can touch views and arrConversation directly.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        // A received SMS triggers a re-read of the loaded range, which updates or moves the thread
        // it belongs to.
        updateSMSData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileDetailFragment.ProfileDetailDoneClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        // When the back stack is already empty, nothing is popped and the refresh is skipped as
        // well.
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        fm.popBackStack();

        updateSMSData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingFragment.SettingFragmentDoneClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        fm.popBackStack();

        updateSMSData();
    }

    /**
     * Back from the theme screen only pops, with no refresh, which leaves the settings screen
     * under it on top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ThemeFragment.ThemeFragmentBackClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        fm.popBackStack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeBubbleColorFragment.BubbleFragmentBackClickMessageEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        fm.popBackStack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingFragment.SettingFragmentChooseThemeMessageEvent event) {
        // Added into fl_new_message on top of the settings screen rather than replacing it, so
        // popping returns to settings. The back stack name matches the tag, so onBackPressed can
        // look it up.
        ThemeFragment themeFragment = ThemeFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_new_message, themeFragment, "ThemeFragment")
                .addToBackStack("ThemeFragment")
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingFragment.SettingFragmentBubbleColorMessageEvent event) {
        ChangeBubbleColorFragment bubbleColorFragment = ChangeBubbleColorFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_new_message, bubbleColorFragment, "ChangeBubbleColorFragment")
                .addToBackStack("ChangeBubbleColorFragment")
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingFragment.SettingFragmentChangeBackgroundMessageEvent event) {
        BackgroundFragment backgroundFragment = BackgroundFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_new_message, backgroundFragment, "BackgroundFragment")
                .addToBackStack("BackgroundFragment")
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InboxFragment.OpenMessageDetailMessageEvent event) {
        Ultility.log("request addToBackStack MessageDetail");

        FragmentManager fm = getSupportFragmentManager();
        // Reads the top entry's name and looks the fragment up by that tag. If a detail screen is
        // already on top, the request is ignored, so a repeated open event does not push a second
        // one.
        if (fm.getBackStackEntryCount() != 0) {
            String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            Fragment currentFragment = fm.findFragmentByTag(tag);
            if (currentFragment instanceof MessageDetailFragment) {
                //not add if same fragment
                return;
            }
        }

        // The click position is used as an index into arrConversation, so it must refer to the
        // same order the inbox rows show.
        message_detail_toolbar.setData(arrConversation.get(event.getClickPosition()));
        messageDetailFragment = MessageDetailFragment.newInstance(event.getClickPosition());
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_hover, messageDetailFragment, MESSAGE_DETAIL_FRAGMENT)
                .addToBackStack(MESSAGE_DETAIL_FRAGMENT)
                .commit();
        // Switches to the detail toolbar once the detail fragment's transaction is committed.
        updateTabType(Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL);
        Ultility.log("addToBackStack MessageDetail");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InboxFragment.LoadMoreDataMessageEvent event) {
        // Asks for the next page. Nothing happens while a page read is pending or after the last
        // page has arrived.
        loadSMSData(true);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: the new-message overlay first, then the back stack, then
        // the rate dialog or leaving the activity.
        if (newMessageFragment != null && newMessageFragment.isShow()) {
            newMessageFragment.hideView();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                // With an empty back stack, the activity closes only when showRate returns false.
                if (!RateDialog.build(this).showRate())
                    super.onBackPressed();
            } else {
                Fragment currentFragment;
                // The entry at count-2 is what shows after the pop, so the toolbar is chosen for
                // that fragment. For example, with detail then profile the count is 2, entry 0 is
                // MessageDetailFragment, and the result is MESSAGE_DETAIL. With settings then
                // theme, entry 0 is SettingFragment and the type stays as it is.
                if (fm.getBackStackEntryCount() >= 2) {
                    String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName();
                    currentFragment = fm.findFragmentByTag(tag);
                    updateTabType(getMainToolbarType(currentFragment));
                } else {
                    // Only one entry is left, so this pop returns to the inbox. The draft is saved
                    // before the detail fragment is removed, and the reference is dropped.
                    if (messageDetailFragment != null) {
                        messageDetailFragment.saveDraft();
                        messageDetailFragment = null;
                    }

                    updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
                }
                fm.popBackStack();
                // Refreshes after every pop so the inbox reflects anything changed on the screen
                // that closed.
                updateSMSData();
            }
        }
    }

    private void updateTabType(Config.MAIN_TOOLBAR_TYPE mainToolbarType) {
        // A fade still running is cancelled even when the requested type is unchanged, and in that
        // case no new fade starts.
        if (currentToolbarAnimator != null) {
            currentToolbarAnimator.cancel();
            currentToolbarAnimator = null;
        }
        if (this.mainToolbarType != mainToolbarType) {
            this.mainToolbarType = mainToolbarType;

            switch (mainToolbarType) {
                case INBOX:
                    // Fades run from each toolbar's current alpha, so a fade cut off halfway
                    // continues from where it stopped. The inbox toolbar is made visible when its
                    // fade starts, and the detail toolbar is set GONE when its fade ends.
                    currentToolbarAnimator = ViewAnimator.
                            animate(inbox_toolbar).alpha(inbox_toolbar.getAlpha(), 1f).duration(500).
                            onStart(new AnimationListener.Start() {
                                @Override
                                public void onStart() {
                                    inbox_toolbar.setVisibility(View.VISIBLE);
                                }
                            }).
                            andAnimate(message_detail_toolbar).alpha(message_detail_toolbar.getAlpha(), 0f).duration(500).
                            onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    message_detail_toolbar.setVisibility(View.GONE);
                                    currentToolbarAnimator = null;
                                }
                            }).
                            start();
                    break;
                case MESSAGE_DETAIL:
                    // Mirror of the INBOX case. The inbox toolbar is hidden after fading out, and
                    // the detail toolbar is made visible as its fade begins.
                    // currentToolbarAnimator is cleared at that start rather than at the end.
                    currentToolbarAnimator = ViewAnimator.
                            animate(inbox_toolbar).alpha(inbox_toolbar.getAlpha(), 0f).duration(500).
                            onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    inbox_toolbar.setVisibility(View.GONE);
                                }
                            }).
                            andAnimate(message_detail_toolbar).alpha(message_detail_toolbar.getAlpha(), 1f).duration(500).
                            onStart(new AnimationListener.Start() {
                                @Override
                                public void onStart() {
                                    message_detail_toolbar.setVisibility(View.VISIBLE);
                                    currentToolbarAnimator = null;
                                }
                            }).
                            start();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Anything other than InboxFragment or MessageDetailFragment, such as the settings overlay
     * under the theme screen or null from a failed tag lookup, keeps the current type.
     */
    private Config.MAIN_TOOLBAR_TYPE getMainToolbarType(Fragment fragment) {
        if (fragment instanceof InboxFragment)
            return Config.MAIN_TOOLBAR_TYPE.INBOX;
        else if (fragment instanceof MessageDetailFragment)
            return Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL;
        return mainToolbarType;
    }

    @Override
    public void onImvInfoClick(ItemThreadMessage itemThreadMessage) {
        // Added over fl_new_message with slide-from-bottom animations. Its done event later pops
        // this entry and refreshes the threads.
        ProfileDetailFragment profileDetailFragment = ProfileDetailFragment.newInstance(itemThreadMessage);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom)
                .add(R.id.fl_new_message, profileDetailFragment, "ProfileDetailFragment")
                .addToBackStack("ProfileDetailFragment")
                .commit();
    }

    @Override
    public void onBackClick() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        // Looks up the top fragment by its back stack name, which equals its tag.
        String tag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
        Fragment currentFragment = fm.findFragmentByTag(tag);
        // Leaving a detail screen saves its draft and switches back to the inbox toolbar. Other
        // screens are only popped.
        if (currentFragment instanceof MessageDetailFragment) {
            if (messageDetailFragment != null) {
                messageDetailFragment.saveDraft();
                messageDetailFragment = null;
            }

            updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
        }
        fm.popBackStack();

        // Hides the keyboard, which may still be open from typing in the detail screen.
        Ultility.hideKeyboard(MainActivity.this, message_detail_toolbar);
        updateSMSData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume so changes made while the activity was away appear. This does
        // nothing while no thread is loaded.
        updateSMSData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the SMS permission is granted, the list restarts from the first page.
        if (requestCode == SMSUltils.SMS_PERMISSION_REQUEST_CODE) {
            if (SMSUltils.hasReadPermission(getBaseContext())) {
                loadSMSData(false);
            }
        }
    }

    /**
     * Non-null while a page read or a refresh is pending. The callbacks clear the fields when they
     * finish.
     */
    public AsyncTask currentSMSLoader;
    public AsyncTask currentSMSUpdater;

    /**
     * Loads the next page of conversations, or restarts from the first page.
     */
    private void loadSMSData(final boolean loadNext) {
        Ultility.log("request load more ... " + loadNext);
        // A restart cancels any pending page read, clears the end flag and the list, and tells the
        // inbox it is empty before the first page is read.
        if (!loadNext) {
            //init first
            if (currentSMSLoader != null) {
                //clear current thread
                currentSMSLoader.cancel(true);
                currentSMSLoader = null;
            }

            isLoadAllSMS = false;
            arrConversation.clear();

            if (inboxFragment != null) {
                inboxFragment.notifyDataSetChange();
            }
        }
        if (isLoadAllSMS) return;

        // A next-page request made while a page read is pending does nothing, so the same offset
        // is never requested twice.
        if (currentSMSLoader == null) {
            try {
                // Reads LOAD_MESSAGE_COUNT threads starting at the current list size. For example,
                // with 20 loaded it asks for threads 20 to 29.
                currentSMSLoader = SMSUltils.readSMSThread(getBaseContext(),
                        arrConversation.size(),
                        LOAD_MESSAGE_COUNT, new SMSUltils.OnReadThreadMessageCallback() {
                            @Override
                            public void onReadThreadMessageComplete(final ArrayList<ItemThreadMessage> data) {
                                Ultility.log("loadSMSData size = " + data.size());

                                // The size before appending is the index of the first new row.
                                int lastSize = arrConversation.size();

                                if (data.size() == 0) {
                                    isLoadAllSMS = true;
                                } else {
                                    // For example, a page of 7 sets the flag and is still appended
                                    // at indices 20 to 26.
                                    if (data.size() < LOAD_MESSAGE_COUNT ||
                                            data.size() > LOAD_MESSAGE_COUNT) {
                                        isLoadAllSMS = true;
                                    }

                                    for (int i = 0; i < data.size(); i++) {
                                        arrConversation.add(data.get(i));
                                    }
                                }

                                if (inboxFragment != null) {
                                    if (data.size() == 0) {
                                        inboxFragment.updateUI();
                                    } else {
                                        // For a next page, row lastSize is refreshed and the new
                                        // rows are inserted from it. With lastSize 20 and 7 new
                                        // threads, the calls are notifyItemChange(20, 1) and
                                        // notifyItemAddWithRange(20, 7). A first page redraws the
                                        // whole list.
                                        if (loadNext) {
                                            inboxFragment.notifyItemChange(lastSize, 1);
                                            inboxFragment.notifyItemAddWithRange(lastSize, data.size());
                                        } else {
                                            inboxFragment.notifyDataSetChange();
                                        }
                                    }
                                }

                                // Clearing the field lets the next next-page request start a read.
                                currentSMSLoader = null;
                            }
                        });
            } catch (SMSUltils.NoPermissionException e) {
                // Without read permission, the inbox UI is updated and permission is requested.
                // onRequestPermissionsResult restarts loading once it is granted.
                currentSMSLoader = null;
                if (inboxFragment != null) {
                    inboxFragment.updateUI();
                }
                SMSUltils.askReadPermission(this);
            }
        }
    }

    /**
     * Re-reads the already loaded conversations and merges changed or new threads.
     */
    public void updateSMSData() {
        // A refresh already pending is cancelled, so only the newest one merges into the list.
        if (currentSMSUpdater != null) {
            currentSMSUpdater.cancel(true);
            currentSMSUpdater = null;
        }
        // Skipped while nothing is loaded, since the first page is loadSMSData's job.
        if (currentSMSUpdater == null && arrConversation.size() != 0) {
            try {
                // Reads from offset 0 as many threads as are loaded, so the refresh covers the
                // same range as the list.
                currentSMSUpdater = SMSUltils.readSMSThread(getBaseContext(), 0, arrConversation.size(),
                        new SMSUltils.OnReadThreadMessageCallback() {
                            @Override
                            public void onReadThreadMessageComplete(final ArrayList<ItemThreadMessage> data) {
                                Ultility.log("data size = " + data.size());

                                // Each fresh item i is matched to a loaded thread by threadId. For
                                // example, if a thread sits at index 3 but comes back at i=0 with
                                // a newer date, it is removed at 3, notifyDataRemove(3, 1) is
                                // sent, and it is reinserted at 0 with notifyItemAddWithRange(0,
                                // 1).
                                for (int i = 0; i < data.size(); i++) {
                                    //get current position
                                    int currentPosInMainArr = -1;
                                    for (int j = 0; j < arrConversation.size(); j++) {
                                        if (data.get(i).threadId == arrConversation.get(j).threadId) {
                                            currentPosInMainArr = j;
                                            break;
                                        }
                                    }

                                    if (currentPosInMainArr >= 0) {
                                        //thread_id exists -> check date, read state and body change
                                        if (data.get(i).date != arrConversation.get(currentPosInMainArr).date
                                                || data.get(i).read != arrConversation.get(currentPosInMainArr).read
                                                || !data.get(i).body.equalsIgnoreCase(arrConversation.get(currentPosInMainArr).body)) {

                                            if (currentPosInMainArr == i) {
                                                //same position -> replace in place
                                                arrConversation.remove(currentPosInMainArr);
                                                arrConversation.add(i, data.get(i));

                                                if (inboxFragment != null) {
                                                    inboxFragment.notifyItemChange(i, 1);
                                                }
                                            } else {
                                                //position changed -> remove and insert at new position
                                                arrConversation.remove(currentPosInMainArr);
                                                if (inboxFragment != null) {
                                                    inboxFragment.notifyDataRemove(currentPosInMainArr, 1);
                                                }

                                                arrConversation.add(i, data.get(i));
                                                if (inboxFragment != null) {
                                                    inboxFragment.notifyItemAddWithRange(i, 1);
                                                }
                                            }

                                            Ultility.log("update lai ...");
                                        }
                                    } else {
                                        //new thread -> add to top
                                        arrConversation.add(0, data.get(i));
                                        if (inboxFragment != null) {
                                            inboxFragment.notifyItemAddWithRange(0, 1);
                                        }
                                        Ultility.log("add item when update");
                                    }
                                }
                                // Clearing the field lets the next refresh start without a cancel.
                                currentSMSUpdater = null;
                            }
                        });
            } catch (SMSUltils.NoPermissionException e) {
                currentSMSUpdater = null;

                if (inboxFragment != null) {
                    inboxFragment.updateUI();
                }
                SMSUltils.askReadPermission(this);
            }

        }
    }

    /**
     * start edit -> change icon edit
     * pass to bottom view
     */
    public boolean isEditing = false;

    @Override
    public void onEditClick() {
        // Edit mode goes to the inbox rows, and the bottom bar gets the list together with the
        // current marks.
        isEditing = true;
        if (inboxFragment != null) {
            inboxFragment.requestEditModeStateChange(isEditing);
            bottom_view.updateUI(arrConversation, inboxFragment.arrThreadIdMarkToDelete);
        }
        // The bottom bar is shown even when inboxFragment is null.
        bottom_view.showView();
    }

    @Override
    public void onFinishEditClick() {
        isEditing = false;
        if (inboxFragment != null) {
            inboxFragment.requestEditModeStateChange(isEditing);
        }
        // Leaving edit mode tells the inbox and hides the bottom bar. The marks list is not
        // cleared here.
        bottom_view.hideView();
    }

    @Override
    public void onNewMessageClick() {
        if (newMessageFragment != null) {
            newMessageFragment.showView();
        }
    }

    @Override
    public void onSettingClick() {
        SettingFragment settingFragment = SettingFragment.newInstance();
        // Added over fl_new_message with the same back stack name as its tag. Its done event pops
        // it and refreshes the threads.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom)
                .add(R.id.fl_new_message, settingFragment, "SettingFragment")
                .addToBackStack("SettingFragment")
                .commit();
    }

    /**
     * Mark read check list
     */
    @Override
    public void onReadClick() {
        // Nothing is marked without the inbox, because the marks live in inboxFragment.
        if (inboxFragment == null) {
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing ...");
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        progressDialog.show();

        // The background task reads copies taken here; the list itself is only touched on the UI
        // thread, where updates may move its rows meanwhile.
        final ArrayList<ItemThreadMessage> conversations = new ArrayList<>(arrConversation);
        final ArrayList<Long> marks = new ArrayList<>(inboxFragment.arrThreadIdMarkToDelete);
        new AsyncTask<Void, Long, Void>() {
            private boolean failed;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // With no marks, every loaded thread is marked read. Otherwise only the
                    // threads whose ids are marked are marked read.
                    if (marks.size() == 0) {
                        for (int i = 0; i < conversations.size(); i++) {
                            SMSUltils.markThreadMessageRead(getBaseContext(), conversations.get(i).threadId);
                            // The thread id is published so its row is found and refreshed on the
                            // UI thread in onProgressUpdate.
                            publishProgress(conversations.get(i).threadId);
                        }
                    } else {
                        for (int i = 0; i < conversations.size(); i++) {
                            for (int j = 0; j < marks.size(); j++) {
                                if (conversations.get(i).threadId == marks.get(j)) {
                                    SMSUltils.markThreadMessageRead(getBaseContext(), conversations.get(i).threadId);
                                    publishProgress(conversations.get(i).threadId);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                // Searches the current list by thread id, since rows may have moved since the copy
                // was taken. Each matching row gets read = 1 and is redrawn.
                for (int i = 0; i < arrConversation.size(); i++) {
                    if (arrConversation.get(i).threadId == values[0]) {
                        arrConversation.get(i).read = 1;
                        if (inboxFragment != null) {
                            inboxFragment.notifyItemChange(i, 1);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (failed) {
                    // Edit mode stays, with its marks, so the rest can be tried again.
                    Toast.makeText(MainActivity.this, "Can not mark all as read ...", Toast.LENGTH_LONG).show();
                } else if (inbox_toolbar != null) {
                    // On success the toolbar's edit-done click is performed. The dialog is
                    // dismissed whether the task failed or not.
                    inbox_toolbar.performEditDoneClick();
                }
                progressDialog.dismiss();
            }
        }.execute();
    }

    @Override
    public void onDeleteClick() {
        if (inboxFragment != null) {
            // Each pass deletes the first marked id. Its list entry, mark and adapter row are
            // removed together, so indices stay aligned. A mark whose thread is no longer loaded
            // is dropped.
            while (inboxFragment.arrThreadIdMarkToDelete.size() > 0) {
                boolean found = false;
                for (int i = 0; i < arrConversation.size(); i++) {
                    if (inboxFragment.arrThreadIdMarkToDelete.get(0) == arrConversation.get(i).threadId) {
                        // Each thread is deleted with its own single-id call before its list entry
                        // is removed.
                        SMSUltils.startDelete(getBaseContext(), false,
                                new ArrayList<>(Arrays.asList(arrConversation.get(i).threadId)));

                        inboxFragment.arrThreadIdMarkToDelete.remove(0);
                        arrConversation.remove(i);
                        inboxFragment.notifyDataRemove(i, 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    inboxFragment.arrThreadIdMarkToDelete.remove(0);
                }
            }
            // The bottom bar is refreshed with the remaining threads and the now empty marks list.
            if (bottom_view != null) {
                bottom_view.updateUI(arrConversation, inboxFragment.arrThreadIdMarkToDelete);
            }
        }

    }
}
