/*
 * Static helpers for the app's screens: writing a contact into the Android contacts provider,
 * turning call types, times and numbers into display text, styling the status bar, showing
 * dialogs, posting the account-status notification, updating local contacts from a server response
 * and loading the user profile. Much of the display text goes through getLocalizedString, which
 * looks up a string resource named by the saved language code followed by a key. Stored data comes
 * from AppPreferences, whose getInstance must run before its static getters, and from the database
 * helper. Most failures are caught and printed, leaving a default result.
 */
package com.elnovio.wings.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.ContactRecord;
import com.elnovio.wings.model.UserProfile;
import com.elnovio.wings.request.PingService;
import com.elnovio.wings.response.ApiResponse;
import com.elnovio.wings.ui.Splash;
import com.elnovio.wings.ui.TabsViewPagerFragmentActivity;
import com.elnovio.wings.viewlistners.CustomAlertDialog;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.widgets.RegistrationNotification;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUtils {
    /**
     * Builder of the dialog that showOkDialog shows. While it is non-null, further showOkDialog
     * calls do nothing.
     */
    public static AlertDialog.Builder dialog;

    /**
     * Applies one batch of operations and returns the new raw contact id, parsed from the last
     * path segment of the first result URI. A URI ending in "/raw_contacts/42" gives 42. Any
     * failure is printed and 0 is returned.
     */
    public static int insertContact(Context mContext, String displayName, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Null account type and name give a raw contact that belongs to no sync account. This
        // insert must stay first, because the later rows refer back to result index 0.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        // The name and phone rows are optional. With both null, only the bare raw contact is
        // inserted.
        if (displayName != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .build());
        }
        if (number != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        try {
            ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return Integer.parseInt(results[0].uri.getLastPathSegment());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * An audio call type and its video counterpart map to the same label. Any other value keeps
     * the unknown label. The chosen text is then used as a key in getLocalizedString.
     */
    public static String getCallTypeLabel(int callType, Context context) {
        String callTypeString = context.getString(R.string.string_unknown);
        if (callType == AppConfig.CALL_INCOMING || callType == AppConfig.VIDEO_CALL_INCOMING) {
            callTypeString = context.getString(R.string.string_audio_incoming_call);
        } else if (callType == AppConfig.CALL_OUTGOING || callType == AppConfig.VIDEO_CALL_OUTGOING) {
            callTypeString = context.getString(R.string.string_audio_outgoing_call);
        } else if (callType == AppConfig.CALL_MISSED || callType == AppConfig.VIDEO_CALL_MISSED) {
            callTypeString = context.getString(R.string.string_audio_missed_call);
        }
        // The label text itself, not its resource id, is the lookup key. If no resource is named
        // language code plus that text, the label comes back unchanged.
        return AppUtils.getLocalizedString(context, callTypeString);
    }

    public static String formatDateTime(long milliSeconds) {
        // "M" leaves the month unpadded and "hh" is 12-hour with the AM/PM marker, so the third
        // month at 14:07 prints as "-3-" and "02:07 PM". Two spaces separate date and time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-M-yyyy  hh:mm a");
        // format accepts the Long as milliseconds since the epoch and uses the device's default
        // time zone and locale.
        return simpleDateFormat.format(milliSeconds);
    }

    /**
     * Strips every non-digit and looks the digits up in the local contacts table. A found name
     * that is not blank and not all digits replaces the number and drops the plus. Otherwise the
     * digits return with a leading "+" if the input began with one, so "+1 (555) 010" gives
     * "+1555010" when no name matches. Blank input comes back unchanged. A null input throws,
     * because trim runs before the try.
     */
    public static String formatNumber(Context context, String mobile) {
        String plus = "";
        String number = mobile;
        if (number.trim().length() > 0) {
            if (number.startsWith("+"))
                plus = "+";
            try {
                number = number.replaceAll("[^0-9]", "").trim();
                if (TextUtils.isDigitsOnly(number)) {
                    WingsDatabaseHelper dbHelper = new WingsDatabaseHelper(context);
                    String contactName = dbHelper.lookupContactName(number);
                    if (contactName.trim().length() > 0 && !TextUtils.isDigitsOnly(contactName)) {
                        number = contactName;
                        plus = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        number = plus + number;
        return number;
    }

    /**
     * Keeps the text before the first "@", so "101@host" gives "101". A name without "@" comes
     * back whole, and null passes through.
     */
    public static String stripDomain(String name) {
        if (name != null) {
            name = name.split("@")[0];
        }
        return name;
    }

    /**
     * Lets the layout extend under the status bar. On Lollipop and later the bar is also made
     * transparent, while older versions get only the layout flags.
     */
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Setting only LAYOUT_STABLE replaces the flags, which undoes the fullscreen layout set by
     * setTransparentStatusBar. Color.parseColor runs only on Lollipop and later, and it throws
     * IllegalArgumentException for text such as "red1" that is not a valid color.
     */
    public static void setStatusBarColor(Activity activity, String colorCode) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.parseColor(colorCode));
        }
    }

    /**
     * Title text and divider take the theme color. The dialog cannot be cancelled with Back and
     * closes only through OK.
     */
    public static void showColoredDialog(final Activity activity, String title, String message) {
        CustomAlertDialog alert = new CustomAlertDialog(activity).setTitleText(title);
        alert.titleView.setTextColor(Color.parseColor(AppConfig.themeColorHex));
        alert.titleDivider.setBackgroundColor(Color.parseColor(AppConfig.themeColorHex));
        alert = alert.setMessageText(message);
        alert.setCancelable(false);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Posts the account-status notification with id 1. The account counts as registered when any
     * entry in the tab activity's static profileStates has a displayName equal, ignoring case, to
     * the saved "ac_username". The title switches to the roaming text when a stored profile whose
     * v equals that username has e set to "yes". With no stored profiles nothing is posted. Any
     * exception is caught and printed.
     */
    public static void showAccountNotification(Context context) {
        try {
            AppPreferences prefs = AppPreferences.getInstance(context);
            String userName = "" + AppPreferences.getString("ac_username");
            String registeredState = "Unregistered";
            // If profileStates is null, this loop throws and the catch ends the method before
            // anything is posted.
            for (SipProfileState state : TabsViewPagerFragmentActivity.profileStates) {
                if (userName.equalsIgnoreCase(state.displayName + "")) {
                    registeredState = "Registered";
                    PingService.log("SipService : Account is Online");
                }
            }
            if (registeredState.equalsIgnoreCase("Unregistered")) {
                PingService.log("SipService : Account Offline");
            }
            userName = "" + AppPreferences.getString("ac_username");
            HashMap<String, SipProfile> accounts = prefs.getProfileMap("wings_accounts");
            WingsDatabaseHelper dbHelper = new WingsDatabaseHelper(context);
            // A non-blank database value under "wings_accounts" replaces the map just read from
            // preferences.
            String accountDetailsJson = dbHelper.getDataValue("wings_accounts");
            if (accountDetailsJson.trim().length() > 0) {
                Gson gson = new Gson();
                Type token = new TypeToken<HashMap<String, SipProfile>>() {
                }.getType();
                accounts = gson.fromJson(accountDetailsJson, token);
            }

            if (accounts.size() == 0) {
                return;
            }
            String accountsRoaming = "";
            Iterator iterator = accounts.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry) iterator.next();
                pairs.getKey();
                SipProfile value = ((SipProfile) pairs.getValue());
                // Collects matching v values newest first, joined by newlines. The result is only
                // tested for emptiness, to choose the title.
                if (userName.equalsIgnoreCase(value.v) && value.e.equalsIgnoreCase("yes")) {
                    if (accountsRoaming.trim().length() == 0)
                        accountsRoaming = value.v;
                    else
                        accountsRoaming = value.v + "\n" + accountsRoaming;
                }
            }

            String contentTitle = AppUtils.getLocalizedString(context, context.getString(R.string.string_wings));

            if (accountsRoaming.trim().length() > 0)
                contentTitle = AppUtils.getLocalizedString(context, context.getString(R.string.string_wings_on_roaming));


            // The username gets the localized registered or unregistered prefix. With an empty
            // username the notification text stays empty.
            if (userName.length() > 0) {
                RegistrationNotification rn = new RegistrationNotification(context.getPackageName());
                rn.clearLines();
                if (registeredState.equalsIgnoreCase("Registered"))
                    userName = AppUtils.getLocalizedString(context, context.getString(R.string.string_registered_from)) + " " + userName;
                else
                    userName = AppUtils.getLocalizedString(context, context.getString(R.string.string_unregistered_from)) + " " + userName;
            }

            // Android O and later need a notification channel, so that path returns here. There
            // contentTitle is the title; in the builder below userName is the title.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                sendNotification(context, contentTitle, userName);
                return;
            }

            // Before Android O the notification is ongoing, never auto-cancelled and at maximum
            // priority. In the expanded style the roles swap, with contentTitle as the big title
            // and userName as the big text.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(userName)
                    .setSmallIcon(R.drawable.app_icon)
                    .setAutoCancel(false)
                    .setContentText(contentTitle);

            notificationBuilder.setColor(context.getResources().getColor(R.color.transparent));
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationBuilder.setOngoing(true);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(userName);
            bigTextStyle.setBigContentTitle(contentTitle);
            notificationBuilder.setStyle(bigTextStyle);
            // Tapping the notification opens Splash with its declared parent stack behind it.
            // FLAG_UPDATE_CURRENT reuses and updates the PendingIntent for request code 0.
            Intent splashIntent = new Intent(context, Splash.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(Splash.class);
            stackBuilder.addNextIntent(splashIntent);
            notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both paths post with id 1, so each call replaces the earlier status notification
            // instead of adding another.
            notificationManager.notify(1, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the channel on every call. Registering an existing channel id again does not add a
     * second channel. Unlike the older path, this notification is not marked ongoing and uses low
     * importance.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void sendNotification(Context context, String contentTitle, String contentText) {
        Intent intent = new Intent(context, Splash.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String CHANNEL_ID = "1343";
        CharSequence name = context.getString(R.string.channel_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        Notification notification = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
        notificationManager.notify(1, notification);
    }

    /**
     * At most one dialog at a time. The field is cleared when the dialog closes, by OK or by Back,
     * or when showing throws.
     */
    public static void showOkDialog(Context context, String title, String message, String btnText) {
        try {
            if (dialog == null) {
                dialog = new AlertDialog.Builder(context);
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the field before cancel lets the next call build a fresh
                        // dialog.
                        AppUtils.dialog = null;
                        dialog.cancel();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        AppUtils.dialog = null;
                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dialog = null;
        }
    }

    /**
     * Loads the font from assets on every call. If the asset is missing, createFromAsset throws.
     */
    public static Typeface getAppTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/kalinga.ttf");
    }

    public static String formatTime(long milliSeconds) {
        // "hh" is 12-hour, followed by the AM/PM marker.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss a");
        return simpleDateFormat.format(milliSeconds);
    }

    /**
     * For each entry in "contacts", updates the tbl_contact row matched by the phonebook id of
     * "mobile". sip_id goes to serverNumber, tenant to tenant, did_no to didNumber. A parse error stops
     * at that entry; earlier updates stay.
     */
    public static void saveContacts(Context context, String result) {
        WingsDatabaseHelper dbHelper = new WingsDatabaseHelper(context);
        try {
            new ApiResponse(context, result);
            JSONArray array = ApiResponse.getJsonArray(new JSONObject(result), "contacts");
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String sipNumber = ApiResponse.getString(object, "sip_id");
                    String mobileNumber = ApiResponse.getString(object, "mobile");
                    String tenant = ApiResponse.getString(object, "tenant");
                    String didNumber = ApiResponse.getString(object, "did_no");
                    ContactRecord record = new ContactRecord();
                    // The row to update is chosen by the phonebook id found for the mobile number,
                    // not by the server's sip_id.
                    record.contactId = dbHelper.findPhonebookContactId(mobileNumber);
                    record.serverNumber = sipNumber;
                    record.tenant = tenant;
                    record.didNumber = didNumber;
                    dbHelper.applyContactAction("tbl_contact", WingsDatabaseHelper.actionUpdate, record);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the profile from the stored login response and the saved password. isActive is read
     * before the nested user object, so a parse failure returns a profile holding whatever fields
     * were set before it.
     */
    public static UserProfile loadUserProfile(Context context) {
        AppPreferences.getInstance(context);
        // The stored login response is keyed by the login API URL.
        String result = AppPreferences.getString("http://64.71.18.85:8080/GcmDiallerApi/LoginV3");
        UserProfile profile = new UserProfile();
        try {
            new ApiResponse(context, result);
            JSONObject resultObject = new JSONObject(result);
            profile.isActive = ApiResponse.getString(resultObject, "is_active");
            // User fields sit in a nested object under a key that contains a space.
            JSONObject userObject = ApiResponse.getJsonObject(resultObject, "User Details");
            String userName = ApiResponse.getString(userObject, "username");
            String image = ApiResponse.getString(userObject, "image");
            String email = ApiResponse.getString(userObject, "email");
            String name = ApiResponse.getString(userObject, "name");
            String mobile = ApiResponse.getString(userObject, "mobile");
            // The password comes from preferences, not from the response.
            String password = AppPreferences.getString("ac_password");
            profile.username = userName;
            profile.password = password;
            profile.image = image;
            profile.email = email;
            profile.name = name;
            profile.mobile = mobile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profile;
    }


    public static String formatDate(long milliSeconds) {
        // Same unpadded-month date pattern as formatDateTime, without the time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-M-yyyy");
        return simpleDateFormat.format(milliSeconds);
    }

    /**
     * Looks for a string resource named language code plus key in the app package, so language
     * "en" with key "Missed" looks up "enMissed". A key with spaces or other characters not
     * allowed in resource names finds nothing, and the key itself is returned. Every call also
     * copies the language code into AppConfig.languageCode.
     */
    public static String getLocalizedString(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppConfig.languageCode = preferences.getString("language", "en"); //getting Language Code
        String languageId = preferences.getString("language", "en");
        String packageName = context.getPackageName();
        int resourceId = context.getResources().getIdentifier(languageId + key, "string", packageName);
        if (resourceId == 0)
            return key;
        else
            return context.getString(resourceId);
    }

    /**
     * Reports true whenever getActiveNetworkInfo returns any network, whatever its type. A
     * non-null result does not by itself mean the network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (cm.getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }
}
