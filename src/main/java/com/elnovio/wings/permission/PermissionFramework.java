/*
 * Requests Android runtime permissions on behalf of whatever launched it, reading either one
 * permission name or one group key from the intent extras. onCreate turns that input into exactly
 * one of eight group flags and asks the system for every permission in that group under request
 * code 500. onRequestPermissionsResult reads the same flags in the same order to know how many
 * results to check and which permissions to ask about again. When every permission in the group is
 * granted it shows a toast and finishes; otherwise it re-asks through a dialog or sends the user
 * to the app's system settings page. Below Android M it finishes at once.
 */
package com.elnovio.wings.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppUtils;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ADD_VOICEMAIL;
import static android.Manifest.permission.BODY_SENSORS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.USE_SIP;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Shown over a transparent layout so the system permission prompt appears over the caller; it
 * finishes itself only after a full grant or on pre-M devices.
 */
public class PermissionFramework extends Activity {
    /**
     * Raw PERMISSION_GROUP extra, stored only when no permission name was supplied.
     */
    private String permissionGroup;
    /**
     * Raw PERMISSION_NAME extra, stored whenever it is non-empty.
     */
    private String permissionName;
    /**
     * Group flags; the if/else chains in onCreate set at most one of them. Both callbacks test
     * them in the same fixed order (calendar, camera, contacts, location, audio, phone, sensors,
     * storage), so the array sent and the result indices read always describe the same group.
     */
    boolean calendarRequested = false;
    boolean cameraRequested = false;
    boolean contactsRequested = false;
    boolean locationRequested = false;
    boolean audioRequested = false;
    boolean phoneRequested = false;
    boolean sensorsRequested = false;
    boolean storageRequested = false;

    /**
     * Requests the permission or permission group passed in the extras.
     * Below Android M no runtime permission is needed and the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the colour string resource to the status bar, which is only possible from
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setStatusBarColor(this, getResources().getString(R.string.status_bar_color));
        }
        // Runtime permission prompts exist only from M, so older devices take the else branch and
        // finish immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setContentView(R.layout.transparent_view);
            //Get permissions that need to be granted, and request appropriately:
            try {
                // With no extras, no flag is set and no request is sent, so the transparent
                // activity stays open.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // Missing keys default to an empty string, so the length checks below treat
                    // absent and empty values alike.
                    String permissionName = extras.getString("PERMISSION_NAME", "");
                    String permissionGroup = extras.getString("PERMISSION_GROUP", "");
                    // A permission name takes precedence over a group: extras with PERMISSION_NAME
                    // "CAMERA" and PERMISSION_GROUP "PG_STORAGE" set only cameraRequested and
                    // never look at the group.
                    if (permissionName.length() > 0) {
                        this.permissionName = permissionName;
                        // A single name still selects its whole group, so "WRITE_CALENDAR" results
                        // in a request for both READ_CALENDAR and WRITE_CALENDAR. A name outside
                        // these lists sets no flag, and no request follows.
                        if (permissionName.equals("READ_CALENDAR") || permissionName.equals("WRITE_CALENDAR")) {
                            calendarRequested = true;
                        } else if (permissionName.equals("CAMERA")) {
                            cameraRequested = true;
                        } else if (permissionName.equals("READ_CONTACTS") || permissionName.equals("WRITE_CONTACTS") || permissionName.equals("GET_ACCOUNTS")) {
                            contactsRequested = true;
                        } else if (permissionName.equals("ACCESS_FINE_LOCATION") || permissionName.equals("ACCESS_COARSE_LOCATION")) {
                            locationRequested = true;
                        } else if (permissionName.equals("RECORD_AUDIO")) {
                            audioRequested = true;
                        } else if (permissionName.equals("READ_PHONE_STATE") || permissionName.equals("CALL_PHONE") || permissionName.equals("ADD_VOICEMAIL") || permissionName.equals("USE_SIP")) {
                            phoneRequested = true;
                        } else if (permissionName.equals("BODY_SENSORS")) {
                            sensorsRequested = true;
                        } else if (permissionName.equals("READ_EXTERNAL_STORAGE") || permissionName.equals("WRITE_EXTERNAL_STORAGE")) {
                            storageRequested = true;
                        }
                    } else if (permissionGroup.length() > 0) {
                        this.permissionGroup = permissionGroup;
                        // Group keys map one to one onto the flags; any other key leaves every
                        // flag false, so no request is made.
                        switch (permissionGroup) {
                            case "PG_CALENDAR":
                                calendarRequested = true;
                                break;
                            case "PG_CAMERA":
                                cameraRequested = true;
                                break;
                            case "PG_CONTACTS":
                                contactsRequested = true;
                                break;
                            case "PG_LOCATION":
                                locationRequested = true;
                                break;
                            case "PG_MICROPHONE":
                                this.audioRequested = true;
                                break;
                            case "PG_PHONE":
                                phoneRequested = true;
                                break;
                            case "PG_SENSORS":
                                sensorsRequested = true;
                                break;
                            case "PG_STORAGE":
                                storageRequested = true;
                                break;
                        }
                    }
                    /*There are some other groups of permissions as well,
                     * that can be merged to the PG_ declared above.
                     */
                    int readCalendar     = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.READ_CALENDAR);
                    int writeCalendar    = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.WRITE_CALENDAR);
                    int camera           = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.CAMERA);
                    int readContacts     = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.READ_CONTACTS);
                    int writeContacts    = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.WRITE_CONTACTS);
                    int getAccounts      = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.GET_ACCOUNTS);
                    int accessFineLocation   = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    int accessCoarseLocation = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    int recordAudio = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.RECORD_AUDIO);
                    int readPhoneState   = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.READ_PHONE_STATE);
                    int callPhone        = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.CALL_PHONE);
                    int addVoicemail     = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.ADD_VOICEMAIL);
                    int useSIP           = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.USE_SIP);
                    int bodySensors      = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.BODY_SENSORS);
                    int sendSMS          = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.SEND_SMS);
                    int receiveSMS       = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.RECEIVE_SMS);
                    int readSMS          = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.READ_SMS);
                    int receiveWAPPush   = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.RECEIVE_WAP_PUSH);
                    int receiveMMS       = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.RECEIVE_MMS);
                    int readExternalStorage = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    int writeExternalStorage = ContextCompat.checkSelfPermission(PermissionFramework.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Sends the group's permissions under code 500, which
                    // onRequestPermissionsResult matches. The order of each array is fixed because
                    // that method reads grantResults by position, e.g. the contacts array gives
                    // READ_CONTACTS at 0, WRITE_CONTACTS at 1 and GET_ACCOUNTS at 2.
                    if (calendarRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{READ_CALENDAR, WRITE_CALENDAR}, 500);
                    } else if (cameraRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{CAMERA}, 500);
                    } else if (contactsRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS}, 500);
                    } else if (locationRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 500);
                    } else if (audioRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{RECORD_AUDIO}, 500);
                    } else if (phoneRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{READ_PHONE_STATE, CALL_PHONE, ADD_VOICEMAIL, USE_SIP}, 500);
                    } else if (sensorsRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{BODY_SENSORS}, 500);
                    } else if (storageRequested) {
                        ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, 500);
                    }
                }
            } catch (Exception e) {
                // Any failure while reading extras or requesting is only printed, and the activity
                // stays open without a prompt.
                e.printStackTrace();
            }
        } else {
            // On pre-M devices permissions are granted at install time, so the user is told and
            // the activity closes.
            Toast.makeText(this, "Permission not required", Toast.LENGTH_SHORT).show();
            PermissionFramework.this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 500 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 500:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // True only if every entry of the requested group is granted. For location,
                    // results [GRANTED, DENIED] give false, so a partial grant follows the refusal
                    // path.
                    boolean appPermissions = false;
                    if(calendarRequested) {
                        // The indices assume the results come back in the same order and count as
                        // the array sent in onCreate or the dialog: two entries for calendar, one
                        // for camera, three for contacts.
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    } else if (cameraRequested) {
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    } else if(contactsRequested) {
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                                && grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    } else if(locationRequested) {
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    } else if(audioRequested) {
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    } else if(phoneRequested) {
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                                && grantResults[2] == PackageManager.PERMISSION_GRANTED
                                && grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    } else if(sensorsRequested) {
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    } else if(storageRequested) {
                        appPermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    }
                    // After a full grant the activity finishes and control returns to whatever
                    // launched it.
                    if (appPermissions) {
                        Toast.makeText(this, "Permission Accepted", Toast.LENGTH_SHORT).show();

                        PermissionFramework.this.finish();
                    } else {
                                /*Ask again unless "never ask again" was chosen; otherwise open the app settings*/
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Decides between re-asking and sending the user to settings.
                            // shouldShowRequestPermissionRationale returns false once the user has
                            // chosen not to be asked again.
                            boolean showRationale = false;
                            // Calendar is tested first in the else branch; the remaining groups
                            // follow the same order as the request.
                            if(!calendarRequested) {

                                if (cameraRequested) {
                                    showRationale = shouldShowRequestPermissionRationale(CAMERA);

                                } else if(contactsRequested) {
                                    // OR across the group: if even one permission in it can still
                                    // be prompted for, the dialog path is taken rather than the
                                    // settings page.
                                    showRationale = shouldShowRequestPermissionRationale(READ_CONTACTS) ||
                                            shouldShowRequestPermissionRationale(WRITE_CONTACTS) ||
                                            shouldShowRequestPermissionRationale(GET_ACCOUNTS);
                                } else if(locationRequested) {
                                    showRationale = shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION) ||
                                            shouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION);
                                } else if(audioRequested) {
                                    showRationale = shouldShowRequestPermissionRationale(RECORD_AUDIO);
                                } else if(phoneRequested) {
                                    showRationale = shouldShowRequestPermissionRationale(READ_PHONE_STATE) ||
                                            shouldShowRequestPermissionRationale(CALL_PHONE) ||
                                            shouldShowRequestPermissionRationale(ADD_VOICEMAIL) ||
                                            shouldShowRequestPermissionRationale(USE_SIP);
                                } else if(sensorsRequested) {
                                    showRationale = shouldShowRequestPermissionRationale(BODY_SENSORS);
                                } else if(storageRequested) {
                                    showRationale = shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE) ||
                                            shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE);
                                }
                            } else {
                                showRationale = shouldShowRequestPermissionRationale(READ_CALENDAR) ||
                                        shouldShowRequestPermissionRationale(WRITE_CALENDAR);
                            }

                            // With a rationale, a dialog offers to ask again; without one, the
                            // only route left is the system settings page.
                            if (showRationale) {
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // Stays empty only if no flag is set; every non-empty
                                            // case mirrors the arrays sent in onCreate.
                                            String[] permissionsToBeRequested = {};
                                            if(calendarRequested) {
                                                permissionsToBeRequested = new String[]{READ_CALENDAR,
                                                        WRITE_CALENDAR};
                                            } else if(cameraRequested) {
                                                permissionsToBeRequested = new String[]{CAMERA};
                                            } else if(contactsRequested) {
                                                permissionsToBeRequested = new String[]{READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS};
                                            } else if(locationRequested) {
                                                permissionsToBeRequested = new String[]{ACCESS_FINE_LOCATION,
                                                        ACCESS_COARSE_LOCATION};
                                            } else if(audioRequested) {
                                                permissionsToBeRequested = new String[]{RECORD_AUDIO};
                                            } else if(phoneRequested) {
                                                permissionsToBeRequested = new String[]{READ_PHONE_STATE,
                                                        CALL_PHONE, ADD_VOICEMAIL, USE_SIP};
                                            } else if(sensorsRequested) {
                                                permissionsToBeRequested = new String[]{BODY_SENSORS};
                                            } else if(storageRequested) {
                                                permissionsToBeRequested = new String[]{READ_EXTERNAL_STORAGE,
                                                        WRITE_EXTERNAL_STORAGE};
                                            }
                                            // Re-requesting under code 500 brings the answer back
                                            // into this same method, so asking repeats until the
                                            // group is granted or the user blocks further prompts.
                                            requestPermissions(permissionsToBeRequested, 500);
                                        }
                                    }
                                };

                                // The dialog has only a positive button, so the request runs only
                                // when the user taps OK.
                                new AlertDialog.Builder(this)
                                        .setMessage("You need to allow access to both the permissions")
                                        .setPositiveButton("OK", onClickListener)
                                        .create()
                                        .show();
                            }
                            else {
                                // Reached after the user blocked prompts for the group; the user
                                // must grant the permission by hand in system settings.
                                Toast.makeText(PermissionFramework.this, "Please Enable All Permission.", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The "package:" URI with this app's package name opens the
                                // details page for this app rather than the general settings list.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS start the settings
                                // page in its own task, keep it out of the back stack once left,
                                // and hide it from recents. This activity is not finished here, so
                                // it is still open when the user comes back.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                        }
                    }
                }
                // Ends the only handled case; no other request code has any effect.
                break;
        }

    }

}
