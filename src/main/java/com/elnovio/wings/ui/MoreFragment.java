/*
 * Drives the settings tab. It shows six localized menu entries with icons and, on a tap, starts
 * the matching activity or shows an exit confirmation that stops the app's services and finishes
 * the activity. It also binds the profile header views to static fields, opens EditProfile in
 * place when the profile image is tapped, and gives the international-call preference a default
 * value. The activated-account label is rebuilt on create and on every resume by matching the
 * stored username against the static sipProfiles list of TabsViewPagerFragmentActivity;
 * showActivatedAccount does the same for a username passed in.
 */
package com.elnovio.wings.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.adapter.IconListAdapter;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.customview.font.font_family.RoundedImageView;
import com.elnovio.wings.request.PingService;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.RootFragment;
import com.normetix.api.SipProfile;
import com.normetix.api.SipServiceState;
import com.normetix.wizards.AccountWizard;

import java.util.ArrayList;

public class MoreFragment extends RootFragment {

    FragmentTransaction transaction;
    View rootView;
    AppPreferences accountPrefs;
    /**
     * Static, so each new onCreateView overwrites them with that instance's views, and they can be
     * reached without a fragment reference.
     */
    public static RoundedImageView profileImage;
    public static TextView nameView, numberView, versionView;
    TextView statusView;
    TextView activatedFromView;
    TextView headerView;
    MoreFragment childFragment;
    AccountWizard accountWizard = null;
    public String tag = "MoreFragment";
    private static final String[] accountProjection = new String[]{"id", "display_name", "wizard"};
    int pendingIndex = 0;
    IconListAdapter adapter;
    /**
     * Listed in the same order as the menu labels built in onCreateView: accounts, language,
     * about, contact, feedback and exit.
     */
    private Integer[] iconIds = {
            R.drawable.ic_accounts_icon, R.drawable.ic_change_language, R.drawable.ic_about_us,
            R.drawable.ic_contact_us, R.drawable.ic_feedback, R.drawable.ic_exit,
    };

    /**
     * Looks for the profile whose v equals the stored "ac_username" preference, ignoring case; if
     * several match, the last one wins. On a match it shows the activated text plus the number,
     * spaced after "+91", so "+911234" becomes "+91 1234". With profiles present but no match, it
     * shows the deactivated text if the "deactivated_accounts" list is non-empty, and the
     * no-account text otherwise. With no profiles at all, it shows the no-account text.
     */
    private void updateActivatedAccountLabel() {
        String activatedFrom = "";
        if (TabsViewPagerFragmentActivity.sipProfiles.size() > 0) {
            for (SipProfile profile : TabsViewPagerFragmentActivity.sipProfiles) {
                // Concatenating with an empty string turns a missing (null) preference into the
                // text "null" instead of throwing.
                String number = "" + AppPreferences.getString("ac_username");
                // The try wraps each profile on its own, so an exception from one profile is
                // printed and the scan goes on to the next.
                try {
                    if (profile.v.equalsIgnoreCase(number)) {
                        // separate the country code for display
                        activatedFrom = profile.v.replace("+91", "+91 ");
                    }
                } catch (Exception ne) {
                    ne.printStackTrace();
                }
            }
            if (activatedFrom.trim().length() > 0) {
                activatedFromView.setText(AppUtils.getLocalizedString(getActivity(),
                        getString(R.string.string_activated_account)) + "  " + activatedFrom);
            } else {
                int deactivatedAccountCount = AppPreferences.getInstance(getActivity()).getProfileList("deactivated_accounts").size();
                if (deactivatedAccountCount > 0) {
                    activatedFromView.setText(AppUtils.getLocalizedString(getActivity(),
                            getString(R.string.string_deactivated_accounts)));
                } else {
                    activatedFromView.setText(AppUtils.getLocalizedString(getActivity(),
                            getString(R.string.string_no_activated_account)));
                }
            }
        } else {
            activatedFromView.setText(AppUtils.getLocalizedString(getActivity(),
                    getString(R.string.string_no_activated_account)));
        }
        activatedFromView.setSelected(true);
    }

    /**
     * Matches like updateActivatedAccountLabel, but against the given username, with no
     * per-profile exception guard and no deactivated-accounts case. Every write is skipped when
     * the label view has not been bound yet.
     */
    public final void showActivatedAccount(String username) {
        String activatedFrom = "";
        if (TabsViewPagerFragmentActivity.sipProfiles.size() > 0) {
            for (SipProfile profile : TabsViewPagerFragmentActivity.sipProfiles) {
                if (profile.v.equalsIgnoreCase(username)) {
                    activatedFrom = profile.v.replace("+91", "+91 ");
                }
            }
            if (activatedFrom.trim().length() > 0) {
                if (activatedFromView != null) {
                    activatedFromView.setText(AppUtils.getLocalizedString(getActivity(),
                            getString(R.string.string_activated_account)) + "  " + activatedFrom);
                }
            } else {
                // Returns early rather than writing to an unbound label, for example when this is
                // called before onCreateView.
                if (activatedFromView == null) {
                    return;
                }
                activatedFromView.setText(AppUtils.getLocalizedString(getActivity(),
                        getString(R.string.string_no_activated_account)));
            }
        } else if (activatedFromView != null) {
            activatedFromView.setText(AppUtils.getLocalizedString(getActivity(),
                    getString(R.string.string_no_activated_account)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        getFragmentManager().getFragments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.more_fragment, container, false);
        childFragment = new MoreFragment();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String statusBarColor = getResources().getString(R.string.status_bar_color);
            AppUtils.setStatusBarColor(getActivity(), statusBarColor);
        }

        ListView listView = rootView.findViewById(R.id.listview);
        ArrayList<String> menuLabels = new ArrayList<String>();
        menuLabels.add(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_accounts)));
        menuLabels.add(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_change_language)));
        menuLabels.add(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_about_us)));
        menuLabels.add(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_contact_us)));
        menuLabels.add(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_heading_feedback)));
        menuLabels.add(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_exit)));

        adapter = new IconListAdapter(getActivity(), menuLabels, iconIds);

        listView.setSelector(R.drawable.listview_select_effect);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Positions follow the order of the labels added to menuLabels.
                switch (position) {
                    case 0:
                        intent = new Intent(getActivity(), AddedAccounts.class);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), ChangeLanguage.class);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), AboutUsActivity.class);
                        break;
                    case 3:
                        intent = new Intent(getActivity(), ContactUsActivity.class);
                        break;
                    case 4:
                        intent = new Intent(getActivity(), FeedbackActivity.class);
                        break;
                    case 5:
                        try {
                            // The exit dialog is built and shown inside a try, so a failure here
                            // is printed and no dialog appears.
                            AlertDialog.Builder alertExitBuilder = new AlertDialog.Builder(getActivity());
                            String exit = AppUtils.getLocalizedString(getActivity(), getString(R.string.string_exit));
                            String exitAlert = AppUtils.getLocalizedString(getActivity(), getString(R.string.string_exit_alert));
                            alertExitBuilder.setTitle(exit);
                            alertExitBuilder.setMessage(exitAlert);
                            alertExitBuilder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // getInstance is called with the activity before the exit flag
                                    // is written through the static putString.
                                    AppPreferences.getInstance(getActivity());
                                    // The exit flag is written first. Then all notifications are
                                    // cleared, the unregister broadcast is sent, serviceEnabled is
                                    // cleared, both services are stopped, and the activity
                                    // finishes.
                                    AppPreferences.putString(AppConfig.exitAllServicesKey, "yes");
                                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                    nm.cancelAll();
                                    // unregister accounts and stop the background services before closing
                                    Intent unregisterIntent = new Intent("com.elnovio_wings.service.ACTION_OUTGOING_UNREGISTER");
                                    getActivity().sendBroadcast(unregisterIntent);
                                    SipServiceState.serviceEnabled = false;
                                    Intent service = new Intent("com.elnovio_wings.service.SipService");
                                    // Setting the package makes the action-based service intent
                                    // explicit; Android rejects implicit service intents from
                                    // Lollipop on.
                                    service.setPackage(getActivity().getPackageName());
                                    getActivity().stopService(service);
                                    Intent pingIntent = new Intent(getActivity(), PingService.class);
                                    pingIntent.setPackage(getActivity().getPackageName());
                                    getActivity().stopService(pingIntent);
                                    getActivity().finish();
                                }
                            });
                            alertExitBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alertExitBuilder.show();
                            // Both the try and the catch end in break, so the exit case never
                            // falls through into default.
                            break;
                        } catch (Exception ne) {
                            ne.printStackTrace();
                            break;
                        }
                    default:
                        break;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });


        accountPrefs = AppPreferences.getInstance(getActivity());
        BaseFragment.isActive = true;
        // These assignments replace the shared static view references with this fragment's new
        // views.
        profileImage = rootView.findViewById(R.id.iv_profile);
        nameView = rootView.findViewById(R.id.tv_name);
        numberView = rootView.findViewById(R.id.tv_number);
        versionView = rootView.findViewById(R.id.wings_version);
        statusView = rootView.findViewById(R.id.int_status);
        headerView = rootView.findViewById(R.id.tv_header);
        activatedFromView = rootView.findViewById(R.id.activated_from);

        headerView.setText(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_setting)));
        versionView.setText(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_wings_version)));
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides this fragment and replaces the content of fragment_mainLayout with
                // EditProfile under the tag "addcontact". Because the transaction is added to the
                // back stack, Back restores this screen.
                EditProfile editProfile = new EditProfile();
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.hide(MoreFragment.this);
                transaction.replace(R.id.fragment_mainLayout, editProfile, "addcontact");
                transaction.commit();
            }
        });
        // Concatenation turns a missing value into "null", so both an empty value and the text
        // "null" count as unset and default to "no".
        String internationalCall = "" + AppPreferences.getString("international_call");
        if (internationalCall.trim().length() == 0 || internationalCall.trim().equalsIgnoreCase("null")) {
            AppPreferences.putString("international_call", "no");
        }
        // Runs only after activatedFromView is bound. onResume repeats it, so account changes made
        // in other screens appear when this tab returns.
        updateActivatedAccountLabel();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActivatedAccountLabel();
    }
}
