package com.elnovio.wings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.contact.syncing.ContactSyncTask;
import com.elnovio.wings.contact.syncing.ContactSyncingService;
import com.elnovio.wings.model.MessageRecord;
import com.elnovio.wings.request.WingsRequest;
import com.elnovio.wings.response.ApiResponse;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.BackPressHandler;
import com.elnovio.wings.viewlistners.LoadingDialog;
import com.elnovio.wings.viewlistners.NonSwipeableViewPager;
import com.normetix.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements
        ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    /**
     * These statics are shared by every BaseFragment instance.
     */
    public static boolean isActive = false;
    public static boolean needsContactReload = false;
    public static String currentTag = "";
    public static int lastCallInfoCount = 0;
    static TabsViewPagerFragmentActivity hostActivity;
    private static final String[] ACCOUNT_PROJECTION = {"id", "acc_id", "reg_uri", "proxy", "default_uri_scheme",
            "display_name", "wizard"};
    Context context;
    public TabPagerAdapter pagerAdapter;
    ContactSyncingService syncingService;
    ContactSyncTask contactSyncTask;
    TextView badgeView;
    List<Fragment> fragmentList = new Vector<Fragment>();
    // Tabs
    View messageTabView, keypadTabView, historyTabView, contactTabView, settingTabView, bottomTabsView;
    LinearLayout messageTabLayout, keypadTabLayout, historyTabLayout, contactTabLayout, settingTabLayout;
    ImageView messageIcon, keypadIcon, historyIcon, contactIcon, settingIcon;
    TextView messageLabel, keypadLabel, historyLabel, contactLabel, settingLabel;
    Bundle savedState;
    String messageTabTitle, callLogsTabTitle, dialPadTabTitle, contactsTabTitle, settingTabTitle;
    /**
     * Stays -1 until the pager reports a page selection.
     */
    int selectedTab = -1;
    String lastUsername = "";
    private WingsRequest.RequestListener requestCallback = new WingsRequest.RequestListener() {

        @Override
        public void onStart() {
            LoadingDialog.show(getActivity(), true, "Processing...");
        }

        @Override
        public void onResult(String method, String output) {
            LoadingDialog.dismiss();
            ApiResponse response = new ApiResponse(getActivity(), output);

            // A status of "1" means success. Any other status shows the "message" field of the raw
            // output. Output that is not JSON or lacks the field is only logged.
            if (response.status.equals("1")) {
                switch (method) {
                    case "LoginV3":
                    {
                    }
                    break;

                    // The raw response is stored in preferences under the request URL as key.
                    case "GetUserProfile":  // saving apiresponse in preferences
                    {
                        appPreferences.putString("http://203.0.113.10:8080/GcmDiallerApi/GetUserProfile", output);

                    }
                    break;
                }

            } else {
                try {
                    JSONObject jdetails = new JSONObject(output);
                    String msg = jdetails.getString("message");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError() {
            LoadingDialog.dismiss();
        }
    };
    private BroadcastReceiver registrationReceiver;
    private TabHost tabHost;
    private NonSwipeableViewPager viewPager;
    private boolean initialized = false;
    private HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();
    private PreferencesProviderWrapper sipPreferences;
    private AppPreferences appPreferences;

    boolean serviceBound = false;
    public ServiceConnection syncConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ContactSyncingService.LocalBinder binder = (ContactSyncingService.LocalBinder) service;
            syncingService = binder.getService();
            serviceBound = true;
               // Every new connection starts a fresh sync task and clears Splash.syncDone.
               contactSyncTask= new ContactSyncTask(getActivity());
                contactSyncTask.
                        execute();
            Splash.syncDone= false;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    public BaseFragment() {
    }

    /**
     * The system recreates fragments with the no-arg constructor, so context is null after
     * recreation.
     */
    @SuppressLint("ValidFragment")
    public BaseFragment(Context context) {
        this.context=context;
    }

    /**
         * Simple factory class to create the content view only
         */
    final class EmptyTabContentFactory implements TabContentFactory {
        private final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A view built from the activity is the fallback if building from the stored context
            // throws. The tag is ignored, and every tab gets a zero-size view.
            View v = new View(getActivity());
            try {
                v = new View(this.context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
            } catch (Exception e) {
            }
            return v;
        }
    }

    // Tag, fragment class and arguments of one tab.
    private final class TabInfo {
        String tag;
        private Class<?> fragmentClass;
        private Bundle arguments;

        TabInfo(String _tag, Class<?> _class, Bundle _args) {
            this.tag = _tag;
            this.fragmentClass = _class;
            this.arguments = _args;
        }
    }

    /**
     * In this method all tabs are added with empty factory content to support
     * pager view.
     *
     * @param context
     * @param tabHost
     * @param tabSpec
     */
    private void addTabWithContent(Context context, TabHost tabHost,
                                   TabSpec tabSpec) {
        // TabHost requires content for every tab. The empty factory satisfies this while the
        // ViewPager shows the real pages.
        tabSpec.setContent(new EmptyTabContentFactory(context));
        tabHost.addTab(tabSpec);
    }

    /**
     * Setting tab icon depending on which tab is being pressed
     *
     * @param position
     */

    private void updateTabIcons(int position) {

        // load the tab icon images
        int iconMessageDefault = R.drawable.chat_normal;
        int iconMessageHover = R.drawable.chat_hover;
        int iconSettingDefault = R.drawable.tab_setting_deselect;
        int iconSettingSelected = R.drawable.tab_setting_select;
        int iconCallsDefault = R.drawable.tab_recent_deselect;
        int iconCallsSelected = R.drawable.tab_recent_select;
        int iconKeypadDefault = R.drawable.tab_dialer_deselect;
        int iconKeypadSelected = R.drawable.tab_dialer_select;
        int iconContactsDefault = R.drawable.tab_contact_deselect;
        int iconContactsSelected = R.drawable.tab_contact_select;

        // Positions 0 to 4 highlight one tab icon. Any other value returns before changing any
        // icon.
        if (position == 0) {
            messageIcon.setImageResource(iconMessageHover);
            keypadIcon.setImageResource(iconKeypadDefault);
            historyIcon.setImageResource(iconCallsDefault);
            contactIcon.setImageResource(iconContactsDefault);
        } else if (position == 1)

        {
            messageIcon.setImageResource(iconMessageDefault);
            keypadIcon.setImageResource(iconKeypadDefault);
            historyIcon.setImageResource(iconCallsSelected);
            contactIcon.setImageResource(iconContactsDefault);
        }

        else if (position == 2)

        {
            messageIcon.setImageResource(iconMessageDefault);
            keypadIcon.setImageResource(iconKeypadSelected);
            historyIcon.setImageResource(iconCallsDefault);
            contactIcon.setImageResource(iconContactsDefault);
        }

        else if (position == 3)

        {
            messageIcon.setImageResource(iconMessageDefault);
            keypadIcon.setImageResource(iconKeypadDefault);
            historyIcon.setImageResource(iconCallsDefault);
            contactIcon.setImageResource(iconContactsSelected);
        }

        else if (position == 4) {
            messageIcon.setImageResource(iconMessageDefault);
            keypadIcon.setImageResource(iconKeypadDefault);
            historyIcon.setImageResource(iconCallsDefault);
            contactIcon.setImageResource(iconContactsDefault);
            settingIcon.setImageResource(iconSettingSelected);
            return;
        } else {
            return;
        }
        // Reached only for positions 0 to 3. Position 4 returns after selecting the setting icon.
        settingIcon.setImageResource(iconSettingDefault);
    }

    public final void updateBadgeCount() {
        if (badgeView != null) {
            WingsDatabaseHelper wingsDatabaseHelper = new WingsDatabaseHelper(getActivity());
            String pendingCount = wingsDatabaseHelper.getPendingConversationCount();
            // Only the exact string "0" hides the badge. INVISIBLE keeps its space in the tab
            // layout.
            if (!pendingCount.equalsIgnoreCase("0")) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(pendingCount);
            } else
                badgeView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }

    @Override
    public final void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public final void updateCallHistory(
            LinkedHashMap<String, ArrayList<MessageRecord>> callMap) {
        try {
            // Position 2 is the keypad page. A wrong type or missing page is only logged.
            NewKeypadFragmentView fragment = ((NewKeypadFragmentView) (pagerAdapter
                    .getItem(2)));
            fragment.showCallLogs(callMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onPageSelected(int position) {

        // This listener and onTabChanged call each other. The loop ends because TabHost and
        // ViewPager both ignore a request for the position they already show.
        tabHost.setCurrentTab(position);
        updateTabIcons(position);
        selectedTab = position;
        // The preference is set only while the message tab is selected and cleared for every other
        // tab.
        AppPreferences.putString(AppConfig.chatOpenForKey, (selectedTab == 0) ? "message_tab_opened" : "");
        if (position == 3) {
            try {
                ContactsFragment fragment = ((ContactsFragment) (pagerAdapter
                        .getItem(3)));
                // The contact list is filled only the first time this tab is shown after contacts
                // have synced. isFirstLoad is cleared before loading, so a failing load is not
                // retried here.
                if (fragment.isFirstLoad && fragment.contactsSynced) {
                    fragment.isFirstLoad = false;
                    try {
                        // With an empty contact list nothing is loaded and the empty image stays.
                        if (ContactsFragment.allContacts.size() > 0) {
                            fragment.noCallsImage
                                    .setVisibility(View.GONE);
                            fragment.loadContacts();
                            fragment.showAllContacts();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Every page at the current position must implement BackPressHandler or the cast throws. True
     * means the page consumed the back press. With no cached page it returns false.
     */
    public final boolean canGoBack() {

        // let the visible page handle the back press
        BackPressHandler currentFragment = (BackPressHandler) pagerAdapter
                .getFragmentAt(viewPager.getCurrentItem());

        if (currentFragment != null) {
            return currentFragment.handleBackPress();
        } else {
            // No fragment
            return false;
        }
    }

    final class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds only instantiated pages. A destroyed position is removed, so getFragmentAt returns
         * null for it.
         */
        SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();
        private List<Fragment> fragments = new ArrayList<Fragment>();
        private List<String> titles = new ArrayList<String>();

       public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns null for a position that is not instantiated.
         */
        public final Fragment getFragmentAt(int position) {
            return fragmentCache.get(position);
        }

        public final void addPage(Fragment frag, String title) {
            fragments.add(frag);
            titles.add(title);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position,
                                final Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the same instance passed to addPage, not a new fragment, so callers reach
            // the live page.
            return fragments.get(position);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container,
                    position);
            fragmentCache.put(position, fragment);
            return fragment;
        }
    }

    public final void bindContactSyncService() {
        try {
            if (!serviceBound) {
                Intent intent = new Intent(getActivity(),
                        ContactSyncingService.class);
                getActivity().startService(intent);
                getActivity().bindService(intent, syncConnection,
                        Context.BIND_AUTO_CREATE);
                // The flag is set as soon as binding is requested, not on connection. Later calls
                // do nothing until onStop unbinds and clears it.
                serviceBound = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getFragmentManager();
        List<Fragment> fragList = fragmentManager.getFragments();
        if (fragList != null) {
            for (int i = 0; i < fragList.size(); i++) {
                if (fragList.get(i) instanceof MoreFragment) {

                    List<Fragment> subFragList = fragList.get(i)
                            .getChildFragmentManager().getFragments();
                    if (subFragList != null) {
                        for (int j = 0; j < subFragList.size(); j++) {

                        }
                    }

                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a TabsViewPagerFragmentActivity or this cast throws. The field is
        // static, so it holds the most recently attached host.
        hostActivity = (TabsViewPagerFragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bottomTabsView = inflater.inflate(R.layout.bottom_tabs, container, false);
        savedState = savedInstanceState;
        messageTabTitle = AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_message));
        callLogsTabTitle = AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_call_logs));
        dialPadTabTitle = AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_dial_pad));
        contactsTabTitle = AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_contacts));
        settingTabTitle = AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_setting));

        sipPreferences = new PreferencesProviderWrapper(getActivity());
        appPreferences = AppPreferences.getInstance(getActivity());

        tabHost = bottomTabsView.findViewById(android.R.id.tabhost);
        tabHost.setup();


        messageTabView = LayoutInflater.from(getActivity()).inflate(R.layout.ui_tab_message, null, false);
        keypadTabView = LayoutInflater.from(getActivity()).inflate(R.layout.ui_tab_keypad, null, false);
        historyTabView = LayoutInflater.from(getActivity()).inflate(R.layout.ui_tab_history, null, false);
        contactTabView = LayoutInflater.from(getActivity()).inflate(R.layout.ui_tab_contact, null, false);
        settingTabView = LayoutInflater.from(getActivity()).inflate(R.layout.ui_tab_setting, null, false);

        badgeView = messageTabView.findViewById(R.id.badge_count);

        messageTabLayout = messageTabView.findViewById(R.id.message_tab_view);
        keypadTabLayout = keypadTabView.findViewById(R.id.keypad_tab_view);
        historyTabLayout = historyTabView.findViewById(R.id.history_tab_view);
        contactTabLayout = contactTabView.findViewById(R.id.contact_tab_view);
        settingTabLayout = settingTabView.findViewById(R.id.setting_tab_view);

        messageLabel = messageTabView.findViewById(R.id.tv_tab_message);
        keypadLabel = keypadTabView.findViewById(R.id.tv_tab_keypad);
        historyLabel = historyTabView.findViewById(R.id.tv_tab_history);
        contactLabel = contactTabView.findViewById(R.id.tv_tab_contact);
        settingLabel = settingTabView.findViewById(R.id.tv_tab_setting);

        messageIcon = messageTabView.findViewById(R.id.iv_tab_message);
        keypadIcon = keypadTabView.findViewById(R.id.iv_tab_keypad);
        historyIcon = historyTabView.findViewById(R.id.iv_tab_history);
        contactIcon = contactTabView.findViewById(R.id.iv_tab_contact);
        settingIcon = settingTabView.findViewById(R.id.iv_tab_setting);

        messageLabel.setText(messageTabTitle);
        keypadLabel.setText(dialPadTabTitle);
        historyLabel.setText(callLogsTabTitle);
        contactLabel.setText(contactsTabTitle);
        settingLabel.setText(settingTabTitle);


        { // set tabs
            {
                // Tab 1
                TabSpec tab0 = tabHost.newTabSpec("Tab0").setIndicator(messageTabView);
                TabInfo info0 = new TabInfo("Tab0", EmptyFragment.class, savedInstanceState);
                addTabWithContent(context, tabHost, tab0);

                tabInfos.put(info0.tag, info0);

                // Tab2
                TabSpec tab1 = tabHost.newTabSpec("Tab1").setIndicator(historyTabView);
                TabInfo info1 = new TabInfo("Tab1", EmptyFragment.class, savedInstanceState);
                addTabWithContent(context, tabHost, tab1);
                tabInfos.put(info1.tag, info1);

                // Tab3
                TabSpec tab2 = tabHost.newTabSpec("Tab2").setIndicator(keypadTabView);
                TabInfo info2 = new TabInfo("Tab2", EmptyFragment.class, savedInstanceState);
                addTabWithContent(context, tabHost, tab2);
                tabInfos.put(info2.tag, info2);

                // Tab4
                TabSpec tab3 = tabHost.newTabSpec("Tab3").setIndicator(contactTabView);
                TabInfo info3 = new TabInfo("Tab3", EmptyFragment.class, savedInstanceState);
                addTabWithContent(context, tabHost, tab3);
                tabInfos.put(info3.tag, info3);

                //Tab5
                TabSpec tab4 = tabHost.newTabSpec("Tab4").setIndicator(settingTabView);
                TabInfo info4 = new TabInfo("Tab4", EmptyFragment.class, savedInstanceState);
                addTabWithContent(context, tabHost, tab4);
                tabInfos.put(info4.tag, info4);

                // set this class as the tab host listener, so tabChanged/1 is
                // called when the current tab changes.
                tabHost.setOnTabChangedListener(this);
            }

        }

        // initialize pager view
        pagerAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager());

        // The page order must match the tab order Tab0 to Tab4 and the positions in
        // updateTabIcons. Position 0 is messages, 1 is calls, 2 is keypad, 3 is contacts and 4 is
        // more. Other methods cast getItem(n) to these exact classes by index.
        pagerAdapter.addPage(new MessageFragment(), messageTabTitle);
        pagerAdapter.addPage(new CallsFragment(this), callLogsTabTitle);
        pagerAdapter.addPage(new NewKeypadFragmentView(), dialPadTabTitle);
        pagerAdapter.addPage(new ContactsFragment(), contactsTabTitle);
        pagerAdapter.addPage(new MoreFragment(), settingTabTitle);

        viewPager = bottomTabsView.findViewById(R.id.viewpager);
        // Five pages give a limit of five, so every page stays alive once created. The index casts
        // below (getItem(1), 2, 3, 4) and the fragmentCache lookup in canGoBack depend on no page
        // being destroyed.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        viewPager.setAdapter(pagerAdapter);

        viewPager.setPagingEnabled(false);
        viewPager.setOnPageChangeListener(this);

        // A non-negative Splash.mode selects the start page once and is then reset to -1, so later
        // view creations use the fallback.
        if (Splash.mode >= 0) {

            viewPager.setCurrentItem(Splash.mode);
            Splash.mode = -1;

        } else {
            // A blank or whitespace-only username opens the more tab (4), otherwise the keypad
            // (2). A null value becomes the text "null" here and counts as non-empty.
            if (("" + AppPreferences.getString("ac_username")).trim().toString().length() == 0) {
                viewPager.setCurrentItem(4);
            } else {
                viewPager.setCurrentItem(2);
            }
        }

        // contact sync service
        bindContactSyncService();

        return bottomTabsView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.d("BASEFRAGMENT", "True disconnection...");

            // Here will have to remove the registration...
            Intent regLostIntent = new Intent("com.elnovio_wings.service.ACTION_OUTGOING_UNREGISTER");
            regLostIntent.putExtra("outgoing_activity",
                    new ComponentName(getActivity(), TabsViewPagerFragmentActivity.class));
            // The broadcast names this activity's component as the one giving up its outgoing
            // registration.
            getActivity().sendBroadcast(regLostIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering pairs with the registration in onResume. Both calls are wrapped because
        // unregistering a receiver that is not registered throws.
        try {
            if (contactObserver != null)
                getActivity().getApplicationContext().getContentResolver()
                        .unregisterContentObserver(contactObserver);
        } catch (Exception e) {

        }
        try {
            getActivity().unregisterReceiver(registrationReceiver);
        } catch (Exception e) {
        }

    }

    ContactObserver contactObserver = null;

    private final class ContactObserver extends ContentObserver {

        public ContactObserver() {
            // With no Handler, onChange is delivered on a binder thread, not the main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // A contact change starts a sync only when no task exists or the last one has
            // finished, so two syncs never overlap from here.
            if (contactSyncTask == null) {
                bindContactSyncService();
            } else {
                // The service is bound already, so the new sync starts here.
                if (contactSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                    contactSyncTask = new ContactSyncTask(getActivity());
                    contactSyncTask.execute();
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sipPreferences = new PreferencesProviderWrapper(getActivity());
        appPreferences = AppPreferences.getInstance(getActivity());
        AppPreferences.getString("http://203.0.113.10:8080/GcmDiallerApi/LoginV3");

        contactObserver = new ContactObserver();
        // true also reports changes under child URIs of the contacts table.
        getActivity().getApplicationContext().getContentResolver()
                .registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                        true, contactObserver);
        // A new receiver is created on each resume and unregistered in onPause.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };

        IntentFilter filter = new IntentFilter("sip_again_registration_s");
        getActivity().registerReceiver(registrationReceiver, filter);
        // Skipped before any page was selected (-1) and while the message tab (0) is showing.
        // Inside the block selectedTab is at least 1, so the key below is always cleared.
        if (selectedTab > 0) {
            AppPreferences.putString(AppConfig.chatOpenForKey, (selectedTab == 0) ? "message_tab_opened" : "");
            // number of stored call records
            com.normetix.db.SipContactDb sipDB = new com.normetix.db.SipContactDb(getActivity());
            int callInfoCount = sipDB.getCallLogCount();
            // Reload when the stored call count changed, when no count was recorded yet, or when
            // the last load found no entries. The loader sets Splash.loadedCallInfoCount to the map size,
            // so an empty history reloads on every resume. lastCallInfoCount is static, so the
            // value is shared by all instances.
            if (callInfoCount != lastCallInfoCount || lastCallInfoCount == 0 || Splash.loadedCallInfoCount == 0) {
                try {
                    new AsyncCallInfoLoader(getActivity())
                            .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The count is recorded even when the loader failed to start, so the next resume
                // reloads only if the count changes.
                lastCallInfoCount = callInfoCount;
            }

            if (appPreferences == null) {
                appPreferences = AppPreferences.getInstance(getActivity());
            }
            String username = "" + AppPreferences.getString("ac_username");
            // The comparison ignores case, so a username that differs only in case does not
            // refresh the views.
            if (!username.equalsIgnoreCase(lastUsername)) {
                try {
                    ((NewKeypadFragmentView) pagerAdapter.getItem(2)).showNumber(username);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    ((MoreFragment) pagerAdapter.getItem(4)).showActivatedAccount(username);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }


        try {
            // Conversations load on any resume after the first page selection, whichever tab is
            // open.
            if (selectedTab >= 0) {
                ((MessageFragment) pagerAdapter
                        .getItem(0)).loadConversations();
            }
        } catch (Exception e) {
            System.out.println("erorrrr========" + e);
            e.printStackTrace();
        }
        updateBadgeCount(); // update new msgs count
    }

    public final class AsyncCallInfoLoader extends AsyncTask<Void, Void, Void> {
        private LinkedHashMap<String, ArrayList<MessageRecord>> callInfoMap = new LinkedHashMap<String, ArrayList<MessageRecord>>();
        private Context context;
        com.normetix.db.SipContactDb callInfoDb;

        public AsyncCallInfoLoader(Context context) {
            this.context = context;
            this.callInfoDb = new com.normetix.db.SipContactDb(context);
        }

        @Override
        protected void onPreExecute() {

        }




        private Void loadCallInfo() {
            try {
                System.out.println("<<<<<<<<< BaseFragment Do in Background update call info");
                callInfoMap = callInfoDb.getCallLogsByNumber();
                final LinkedHashMap<String, ArrayList<MessageRecord>> map = callInfoMap;
                // The map size is recorded for onResume. Zero forces another load next time.
                Splash.loadedCallInfoCount = map.size();
                // This runs on the AsyncTask worker thread. Fragment views may only be touched on
                // the UI thread, so the result is handed over through runOnUiThread. map is a
                // final copy of the reference for the inner class.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CallsFragment fragment = (CallsFragment) (pagerAdapter
                                    .getItem(1));
                            try {
                                fragment.allCalls = map;
                                try {
                                    // With no calls, the empty image is shown and the list,
                                    // clear-all row and edit button are hidden. Each view is
                                    // null-checked because the page may not have built its view
                                    // yet.
                                    if (fragment.allCalls.size() == 0) {
                                        if (fragment.noCallsImage != null)
                                            fragment.noCallsImage.setVisibility(View.VISIBLE);
                                        if (fragment.callsListView != null)
                                            fragment.callsListView.setVisibility(View.GONE);
                                        if (fragment.clearAllLayout != null)
                                            fragment.clearAllLayout.setVisibility(View.GONE);
                                        if (fragment.editButton != null)
                                            fragment.editButton.setVisibility(View.GONE);
                                    } else {
                                        if (fragment.noCallsImage != null)
                                            fragment.noCallsImage.setVisibility(View.GONE);
                                        if (fragment.callsListView != null)
                                            fragment.callsListView.setVisibility(View.VISIBLE);
                                        if (fragment.clearAllLayout != null)
                                            fragment.clearAllLayout.setVisibility(View.VISIBLE);
                                        if (fragment.editButton != null)
                                            fragment.editButton.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                fragment.showAllCalls();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            ((NewKeypadFragmentView) pagerAdapter
                                    .getItem(2)).showCallLogs(map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadCallInfo();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current tab tag, for example "Tab2" for the keypad, under "tab".
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            // Pairs with bindContactSyncService. The flag is cleared so the next view creation or
            // contact change binds again.
            getActivity().unbindService(syncConnection);
            serviceBound = false;

        }
    }

    @Override
    public void onTabChanged(String tabId) {
        int pos = tabHost.getCurrentTab();
        try {
            // Tabs were added in page order, so the tab index is used directly as the page
            // position.
            viewPager.setCurrentItem(pos);
            updateTabIcons(pos);
        } catch (Exception e) {
        }
    }
}
