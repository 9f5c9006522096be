/*
 * Dialog-styled activity about network connectivity. onCreate shows either the connected layout or
 * the no-internet layout, based on AppUtils.isNetworkAvailable, and turns off closing by touching
 * outside. Every control routes to onClick, which dispatches on view id; most choices finish the
 * activity. The offline-mode choice is stored as "offline_mode" in AppPreferences.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;

public class InternetConnectionAlertDialog extends Activity implements View.OnClickListener {
    AppPreferences prefs;
    private RelativeLayout closeLayout;
    private TextView connectedText,mobileDataText,wifiText,offlineText, retryText;
    private LinearLayout noInternetLayout ,connectedLayout;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_alert_dialog:
                finish();
                break;
           // Tries to open the phone app's network settings by explicit class name. If that
           // activity can't be started, the exception is ignored and the dialog still finishes.
           case R.id.enable_mobile_data:
               Intent intent;
               try {
                   intent = new Intent();
                   intent.setAction(Intent.ACTION_MAIN);
                   intent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
                   startActivity(intent);
               } catch (Exception e) {

               }
               try {
                    finish();
               }catch (Exception e){
                   e.printStackTrace();
               }
                break;
           // The Wi-Fi option only closes the dialog and opens no settings.
           case R.id.enable_wifi:
                try {
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
           // In the confirmation dialog, Ok stores "true" and Cancel stores "false" under
           // "offline_mode", and both close this activity.
           case R.id.offline_mode:
               AlertDialog.Builder alert = new AlertDialog.Builder(InternetConnectionAlertDialog.this);
               alert.setTitle("Enable Offline Mode");
               alert.setMessage("If you enable offline mode, So your application will work without internet till the application close.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AppPreferences.putString("offline_mode","true");
                       finish();
                       dialog.cancel();
                   }
               }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       AppPreferences.putString("offline_mode","false");
                       finish();
                       dialog.cancel();
                   }
               });
               alert.show();
               break;
           // Retry closes the dialog only when an active network exists. Otherwise it stays open
           // and shows no message.
           case R.id.retry:
               try {
                   ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                   if (connectivityManager.getActiveNetworkInfo() != null) {
                       finish();
                   }
               }catch (Exception e){

               }
                break;


        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.internet_connection_alert_dialog);
        // Set so that taps outside the dialog window do not close it.
        setFinishOnTouchOutside(false);
        prefs = AppPreferences.getInstance(InternetConnectionAlertDialog.this);
        closeLayout = findViewById(R.id.close_alert_dialog);
        connectedLayout = findViewById(R.id.isHavingInternetConnection);
        noInternetLayout = findViewById(R.id.ifNoInternetConnection);
        connectedText = findViewById(R.id.contentOnInternetConnected);
        mobileDataText = findViewById(R.id.enable_mobile_data);
        wifiText = findViewById(R.id.enable_wifi);
        offlineText = findViewById(R.id.offline_mode);
        retryText = findViewById(R.id.retry);
        closeLayout.setOnClickListener(this);
        mobileDataText.setOnClickListener(this);
        wifiText.setOnClickListener(this);
        offlineText.setOnClickListener(this);
        retryText.setOnClickListener(this);
        // The layout is chosen once here, and the views are not updated if connectivity changes
        // while the dialog is open.
        if (AppUtils.isNetworkAvailable(InternetConnectionAlertDialog.this)) {
            connectedLayout.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
            connectedText.setVisibility(View.VISIBLE);
        } else {
            connectedLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            connectedText.setVisibility(View.GONE);
        }
    }
}
