/*
 * Dial pad screen: the twelve key layouts feed characters into dialedText through appendKey, which
 * mirrors the text into numberField and plays a key tone, while long presses insert "+", clear the
 * field or dial a stored speed-dial slot. The call, message and video buttons read the trimmed
 * field, then either show a toast, open ChatWindow, or send a broadcast that only CALL_PERMISSION
 * holders receive, carrying the number and a permission name. Typing filters the call log adapter,
 * and tapping a log row copies its number back into the field. The paths here that write
 * numberField also update dialedText and digitCount, so the three stay in step. The registration
 * header and status icon come from the "ac_username" preference and the static profile lists of
 * TabsViewPagerFragmentActivity.
 */
package com.elnovio.wings.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.adapter.KeypadCallLogAdapter;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.KeyValue;
import com.elnovio.wings.model.MessageRecord;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.elnovio.wings.viewlistners.RootFragment;
import com.normetix.api.SipProfileState;
import com.normetix.utils.KeyTones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

@SuppressWarnings("deprecation")
public class NewKeypadFragmentView extends RootFragment implements View.OnClickListener, View.OnLongClickListener {

    // UI references
    View rootView;
    private LinearLayout ll_bt0Layout;
    private LinearLayout ll_bt1Layout;
    private LinearLayout ll_bt2Layout;
    private LinearLayout ll_bt3Layout;
    private LinearLayout ll_bt4Layout;
    private LinearLayout ll_bt5Layout;
    private LinearLayout ll_bt6Layout;
    private LinearLayout ll_bt7Layout;
    private LinearLayout ll_bt8Layout;
    private LinearLayout ll_bt9Layout;
    private LinearLayout ll_bt_starLayout;
    private LinearLayout ll_bt_hashLayout;
    private ImageView clearIcon;
    public EditText numberField;
    /**
     * Text the keypad has built. appendKey and the clear key edit this string, not the field, and
     * then copy it into numberField.
     */
    public String dialedText = "";
    /**
     * Length counter kept beside dialedText: appendKey stops at 20, and the clear key only deletes
     * while this is above zero.
     */
    public int digitCount = 0;
    private LinearLayout clearButtonLayout;
    private LinearLayout callButtonLayout;
    /**
     * Set by onClick or onLongClick just before appendKey, which reads it as the text to insert.
     */
    private String pressedKey;
    private LinearLayout callActButton;
    private AppPreferences prefs;
    private ImageView statusIcon;
    private LinearLayout messageButtonLayout;
    private boolean busy = false;
    TextView headView;
    KeyTones keyTones;
    TextView registeredNumView;

    ListView callLogList;
    KeypadCallLogAdapter callLogAdapter;
    LinearLayout callOptionsPanel;
    LinearLayout callLogsContainer;
    LinearLayout videoCallButton;
    TextView voiceCallButton;
    TextView gcmCallButton;
    TextView videoCallView;


    /**
     * Number read by the last call, message or video click. The voice_call and gcm_call handlers
     * send this stored value without rereading the field.
     */
    String mobileNumber = "";
    TextView cancelView;
    TextView noCallLogsView;
    /**
     * Map of string keys to record lists. showCallLogs replaces it wholesale, and onCreateView
     * builds the adapter from it when the view is created later.
     */
    LinkedHashMap<String, ArrayList<MessageRecord>> callLogs = new LinkedHashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Created only once, so a detach and re-attach reuse the same KeyTones instance and just
        // start it again.
        if (keyTones == null) {
            keyTones = new KeyTones(getActivity(), false);
        }

        // Paired with keyTones.stop() in onDetach.
        keyTones.start();

    }


    /**
     * Positions 0 to 9 are the digits, 10 is star and 11 is hash, as onClick passes them.
     */
    private void playTone(int position) {
        keyTones.play(position);
    }

    @Override
    public void onDetach() {
        // Stops the tones before the fragment loses its activity, matching the start in onAttach.
        keyTones.stop();
        super.onDetach();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.new_keypad_fragment_view, container, false);

        // The status bar colour is only set on Lollipop and later; the method is marked for that
        // level as a whole.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setStatusBarColor(getActivity(), getResources().getString(R.string.status_bar_color));
        }
        prefs = AppPreferences.getInstance(getActivity());

        Typeface typeface = Typeface.createFromAsset(this.getActivity().getApplicationContext().getAssets(), "fonts/opensansregular.ttf");


        callOptionsPanel = rootView.findViewById(R.id.call_options);
        registeredNumView = rootView.findViewById(R.id.tv_registered_num);
        voiceCallButton = rootView.findViewById(R.id.voice_call);
        gcmCallButton = rootView.findViewById(R.id.gcm_call);
        videoCallView = rootView.findViewById(R.id.video_call);
        cancelView = rootView.findViewById(R.id.cancel);
        headView = rootView.findViewById(R.id.tv_head);
        statusIcon = rootView.findViewById(R.id.status_icon);
        callLogsContainer = rootView.findViewById(R.id.view_call_logs);
        videoCallButton = rootView.findViewById(R.id.video_call_button);
        noCallLogsView = rootView.findViewById(R.id.tv_no_call_logs);
        callLogList = rootView.findViewById(R.id.lv_call_logs);
        ll_bt0Layout = rootView.findViewById(R.id.ll_bt0);
        ll_bt1Layout = rootView.findViewById(R.id.ll_bt1);
        ll_bt2Layout = rootView.findViewById(R.id.ll_bt2);
        ll_bt3Layout = rootView.findViewById(R.id.ll_bt3);
        ll_bt4Layout = rootView.findViewById(R.id.ll_bt4);
        ll_bt5Layout = rootView.findViewById(R.id.ll_bt5);
        ll_bt6Layout = rootView.findViewById(R.id.ll_bt6);
        ll_bt7Layout = rootView.findViewById(R.id.ll_bt7);
        ll_bt8Layout = rootView.findViewById(R.id.ll_bt8);
        ll_bt9Layout = rootView.findViewById(R.id.ll_bt9);
        ll_bt_starLayout = rootView.findViewById(R.id.ll_bt_star);
        ll_bt_hashLayout = rootView.findViewById(R.id.ll_bt_hash);
        clearIcon = rootView.findViewById(R.id.clear);

        numberField = rootView.findViewById(R.id.et_number);

        clearButtonLayout = rootView.findViewById(R.id.ll_clear);
        // Keeps the soft keyboard from opening when the field gets focus, so digits arrive only
        // through the keypad handlers.
        numberField.setShowSoftInputOnFocus(false);

        numberField.setTypeface(typeface);


        callActButton = rootView.findViewById(R.id.btncallAct);
        callActButton.setOnClickListener(this);
        messageButtonLayout = rootView.findViewById(R.id.message_button);
        messageButtonLayout.setOnClickListener(this);

        voiceCallButton.setOnClickListener(this);
        gcmCallButton.setOnClickListener(this);
        videoCallView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);

        // Every key layout and the clear layout get both listeners; long presses go to onLongClick
        // and ordinary taps to onClick.
        ll_bt0Layout.setOnClickListener(this);
        ll_bt0Layout.setOnLongClickListener(this);
        ll_bt1Layout.setOnClickListener(this);
        ll_bt1Layout.setOnLongClickListener(this);
        ll_bt2Layout.setOnClickListener(this);
        ll_bt2Layout.setOnLongClickListener(this);
        ll_bt3Layout.setOnClickListener(this);
        ll_bt3Layout.setOnLongClickListener(this);
        ll_bt4Layout.setOnClickListener(this);
        ll_bt4Layout.setOnLongClickListener(this);
        ll_bt5Layout.setOnClickListener(this);
        ll_bt5Layout.setOnLongClickListener(this);
        ll_bt6Layout.setOnClickListener(this);
        ll_bt6Layout.setOnLongClickListener(this);
        ll_bt7Layout.setOnClickListener(this);
        ll_bt7Layout.setOnLongClickListener(this);
        ll_bt8Layout.setOnClickListener(this);
        ll_bt8Layout.setOnLongClickListener(this);
        ll_bt9Layout.setOnClickListener(this);
        ll_bt9Layout.setOnLongClickListener(this);
        ll_bt_starLayout.setOnClickListener(this);
        ll_bt_starLayout.setOnLongClickListener(this);
        ll_bt_hashLayout.setOnClickListener(this);
        ll_bt_hashLayout.setOnLongClickListener(this);
        clearButtonLayout.setOnClickListener(this);
        clearButtonLayout.setOnLongClickListener(this);

        callButtonLayout = rootView.findViewById(R.id.btncall);

        AppPreferences.getString("ac_username");

        // Each text change filters the call log list by the trimmed, lower-cased field text.
        numberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence query, int start,
                                      int before, int count) {

                try {
                    if (query.toString() != null) {
                        query = query.toString().trim().toLowerCase();
                        // If no adapter has been built yet, this call throws and the catch below
                        // swallows it, so typing still works without a log list.
                        callLogAdapter.filter(query.toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Hint and label strings pass through AppUtils.getLocalizedString, the same way the other
        // labels do.
        noCallLogsView.setHint(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_no_call_history)));

        numberField.setHint(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_phone_number)));

        headView.setText(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_tab_dial_pad)));

        // When an account name is stored, the title is swapped for the status icon and the number.
        // The replace puts a space after the country code, e.g. "+919876543210" becomes "+91
        // 9876543210".
        String registeredNum = "" + AppPreferences.getString("ac_username");
        if (registeredNum.trim().toString().length() > 0) {
            headView.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            registeredNumView.setVisibility(View.VISIBLE);
            registeredNum = registeredNum.replace("+91", "+91 ");
            registeredNumView.setText(registeredNum);
        }

        voiceCallButton.setText(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_audio_call)));
        videoCallView.setText(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_video_call)));
        cancelView.setText(AppUtils.getLocalizedString(getActivity(), getString(R.string.string_cancel)));

        try {

            new com.normetix.db.SipContactDb(getActivity());

            // callLogs holds what showCallLogs stored before this view existed.
            if (callLogs.size() > 0) {
                // INVISIBLE keeps the empty-state container's layout space, whereas showCallLogs
                // uses GONE.
                callLogsContainer.setVisibility(View.INVISIBLE);
                callLogList.setVisibility(View.VISIBLE);
                callLogAdapter = new KeypadCallLogAdapter(NewKeypadFragmentView.this, callLogs, "ALL");
                callLogList.setAdapter(callLogAdapter);
            } else {
                callLogsContainer.setVisibility(View.VISIBLE);
                callLogList.setVisibility(View.INVISIBLE);
            }


            // The click handler takes the number of the row shown at that position, which the
            // filter may have narrowed.
            callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    String mobileNumber = "" + ((MessageRecord) callLogAdapter.getItem(position)).messageId;
                    if (mobileNumber.length() != 0) {

                        numberField.setText(mobileNumber);
                        dialedText = mobileNumber;
                        digitCount = dialedText.length();
                    }
                }
            });
        } catch (Exception ex) {

        }
        return rootView;
    }


    /**
     * Inserts pressedKey at the cursor, or appends it when the cursor is at or past the end. It
     * then writes dialedText into the field and puts the cursor just after the new key. Example:
     * "12345" with the cursor at 2 and key "9" gives "129345" with the cursor at 3. Any exception
     * is printed and the key is dropped.
     */
    private void appendKey() {
        try {


            // Caps input at 20 characters; a 21st press changes nothing and gets no warning.
            if (digitCount < 20) {
                digitCount++;

                int selectionEnd;
                // A cursor before the end means an insert; otherwise the key goes on the end.
                if (numberField.getSelectionEnd() < dialedText.length()) {
                    // Insert the pressed key at the cursor position
                    selectionEnd = numberField.getSelectionEnd();
                    String text = dialedText;
                    String str = pressedKey;
                    int length = text.length();
                    // Out-of-range positions throw into the catch below rather than corrupting the
                    // text.
                    if (selectionEnd < 0 || selectionEnd > length) {
                        throw new IllegalArgumentException("position=" + selectionEnd);
                    }
                    if (!str.isEmpty()) {
                        if (selectionEnd == 0) {
                            text = str.concat(text);
                        } else if (selectionEnd == length) {
                            text = text.concat(str);
                        } else {
                            // Builds prefix, key and suffix in one char array: characters before
                            // the cursor, then the key, then the rest shifted right by the key
                            // length.
                            int end = str.length();
                            char chars[] = new char[length + end];
                            text.getChars(0, selectionEnd, chars, 0);
                            str.getChars(0, end, chars, selectionEnd);
                            text.getChars(selectionEnd, length, chars, end + selectionEnd);
                            text = new String(chars);
                        }
                    }
                    dialedText = text;
                    // Advances by one, which matches the single-character keys this class passes
                    // in.
                    selectionEnd++;
                } else {
                    dialedText += pressedKey;
                    // Appending leaves the cursor at the new end of the text.
                    selectionEnd = dialedText.length();
                }
                numberField.setText(dialedText);
                numberField.setSelection(selectionEnd);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Any click other than the call action button first slides the call options panel down if it
     * is showing. The switch then handles the key or button.
     */
    @Override
    public void onClick(View view) {


        // The call action button leaves the options panel as it is.
        if ((view.getId() == R.id.btncallAct)) {
        } else {
            if (callOptionsPanel.getVisibility() == View.VISIBLE) {
                Animation slideDown = AnimationUtils.loadAnimation(getContext(),
                        R.anim.bottom_down);
                callOptionsPanel.startAnimation(slideDown);
                callOptionsPanel.setVisibility(View.GONE);
            }
        }


        switch (view.getId()) {

            case R.id.ll_bt0:

                String number = "" + numberField.getText().toString().trim();
                // A 0 is ignored while the field holds only "+". A long press on 0 inserts "+"
                // into an empty field, and because onLongClick returns false the same press also
                // arrives here as a click, so this check keeps "+" from being followed by a 0.
                if ((number.length() == 1) && number.startsWith("+")) {
                    return;
                }



                this.pressedKey = "0";
                appendKey();
                playTone(0);
                break;
            case R.id.ll_bt1:
                this.pressedKey = "1";
                appendKey();
                playTone(1);
                break;
            case R.id.ll_bt2:
                this.pressedKey = "2";
                appendKey();
                playTone(2);
                break;
            case R.id.ll_bt3:
                this.pressedKey = "3";
                appendKey();
                playTone(3);
                break;
            case R.id.ll_bt4:
                this.pressedKey = "4";
                appendKey();
                playTone(4);
                break;
            case R.id.ll_bt5:
                this.pressedKey = "5";
                appendKey();
                playTone(5);
                break;
            case R.id.ll_bt6:
                this.pressedKey = "6";
                appendKey();
                playTone(6);
                break;
            case R.id.ll_bt7:
                this.pressedKey = "7";
                appendKey();
                playTone(7);
                break;
            case R.id.ll_bt8:
                this.pressedKey = "8";
                appendKey();
                playTone(8);
                break;
            case R.id.ll_bt9:
                this.pressedKey = "9";
                appendKey();
                playTone(9);
                break;
            case R.id.ll_bt_star:
                this.pressedKey = "*";
                appendKey();
                playTone(10);
                break;
            case R.id.ll_bt_hash:
                this.pressedKey = "#";
                appendKey();
                playTone(11);
                break;
            // Needs at least two characters and a stored account name. The field is cleared before
            // the broadcast goes out, and a single character or a missing account gives a toast
            // instead.
            case R.id.btncallAct: {
                mobileNumber = "" + numberField.getText().toString().trim();

                if (mobileNumber.length() > 0) {
                    if (mobileNumber.length() > 1) {
                        AppPreferences.getInstance(getActivity());
                        String accountUserName = "" + AppPreferences.getString("ac_username");
                        if (accountUserName.trim().length() != 0) {
                            dialedText = "";
                            digitCount = 0;
                            numberField.setText(dialedText);

                            // The broadcast carries the number under "mobile" and the permission
                            // name. The second argument to sendBroadcast limits delivery to
                            // receivers holding CALL_PERMISSION.
                            Intent permissionIntent = new Intent("http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
                            permissionIntent.putExtra("mobile", mobileNumber);
                            permissionIntent.putExtra("permission_name", "auc");
                            getActivity().sendBroadcast(permissionIntent, TabsViewPagerFragmentActivity.CALL_PERMISSION);
                        } else {
                            Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_acc_not_available)), Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_valid_num)), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mobileNumber.length() == 0) {
                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_mobile)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_valid_num)), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            break;

            // Opens ChatWindow for the typed number after giving numbers without a "+" a country
            // prefix. "9876543210" and "0987654321" become "+919876543210" and "+91987654321". An
            // 11-character "09876543210" and a 12-character "919876543210" both become
            // "+919876543210". Shorter numbers pass unchanged.
            case R.id.message_button:

                mobileNumber = "" + numberField.getText().toString().trim();
                if (mobileNumber.length() > 0) {
                    if (mobileNumber.length() > 1) {
                        Intent newTabIntent = new Intent(getActivity(), ChatWindow.class);
                        newTabIntent.putExtra(AppConfig.isComposingKey, "no");
                        // Numbers without a country code get the +91 prefix
                        if (!mobileNumber.startsWith("+")) {
                            if (mobileNumber.length() == 10) {
                                String cStr = mobileNumber;
                                if (cStr.startsWith("0")) {
                                    cStr = cStr.substring(1);
                                }
                                mobileNumber = "+91" + cStr;
                            } else if (mobileNumber.length() > 10) {
                                String cStr = mobileNumber;
                                if (cStr.startsWith("0")) {
                                    cStr = cStr.substring(1);
                                } else if (cStr.length() == 12 && cStr.startsWith("91")) {
                                    cStr = cStr.substring(2);
                                }
                                mobileNumber = "+91" + cStr;
                            }
                        }
                        // The chat screen receives the normalised number under "name".
                        newTabIntent.putExtra("name", mobileNumber);
                        startActivity(newTabIntent);

                    } else {

                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_valid_num)), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mobileNumber.length() == 0) {
                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_mobile_message)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_valid_num)), Toast.LENGTH_SHORT).show();
                    }

                }


                break;

            // Disables the button for three seconds so repeated taps send only one broadcast. The
            // re-enable is posted back to the view, because setClickable must run on the UI
            // thread.
            case R.id.voice_call: {
                if (mobileNumber.length() > 0) {

                    voiceCallButton.setClickable(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An interrupted sleep is ignored, and the button is still
                                // re-enabled afterwards.
                                Thread.sleep(3000);
                            } catch (Exception ex) {

                            }
                            voiceCallButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    voiceCallButton.setClickable(true);
                                }
                            });
                        }
                    }).start();

                    Intent permissionIntent = new Intent("http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
                    permissionIntent.putExtra("mobile", mobileNumber);
                    permissionIntent.putExtra("permission_name", "auc");
                    getActivity().sendBroadcast(permissionIntent, TabsViewPagerFragmentActivity.CALL_PERMISSION);
                } else {
                    // With no stored number, a dialog asks for a valid number and no broadcast is
                    // sent.
                    AppUtils.showColoredDialog(getActivity(), "Alert", "Please dial a valid number");
                }

                break;
            }
            case R.id.gcm_call: {
                // Sends with no length check; "" + keeps a null field value from reaching putExtra
                // as null.
                Intent permissionIntent = new Intent("http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
                permissionIntent.putExtra("mobile", "" + mobileNumber);
                permissionIntent.putExtra("permission_name", "gsmc");
                getActivity().sendBroadcast(permissionIntent, TabsViewPagerFragmentActivity.CALL_PERMISSION);

                break;
            }

            case R.id.video_call: {
                Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getActivity().getString(R.string.string_under_development)), Toast.LENGTH_SHORT).show();
                break;
            }
            // Same checks and clearing as the call action button; only the permission name
            // differs.
            case R.id.video_call_button: {
                mobileNumber = "" + numberField.getText().toString().trim();
                if (mobileNumber.length() > 0) {
                    if (mobileNumber.length() > 1) {
                        AppPreferences.getInstance(getActivity());
                        String accountUserName = "" + AppPreferences.getString("ac_username");
                        if (accountUserName.trim().length() != 0) {
                            dialedText = "";
                            digitCount = 0;
                            numberField.setText(dialedText);
                            Intent permissionIntent = new Intent("http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
                            permissionIntent.putExtra("mobile", "" + mobileNumber);
                            permissionIntent.putExtra("permission_name", "vc");
                            getActivity().sendBroadcast(permissionIntent, TabsViewPagerFragmentActivity.CALL_PERMISSION);
                        } else {
                            Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_acc_not_available)), Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_valid_num)), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mobileNumber.length() == 0) {
                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_mobile)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "" + AppUtils.getLocalizedString(getActivity(), getString(R.string.string_enter_valid_num)), Toast.LENGTH_SHORT).show();
                    }

                }


                break;
            }

            // Deletes the character just before the cursor. Example: "12345" with the cursor at 3
            // becomes "1245" with the cursor at 2. With the cursor at 0, deleteCharAt(-1) throws
            // into the outer catch and nothing changes.
            case R.id.ll_clear:
                int cursorPosition = numberField.getSelectionEnd();
                try {
                    if (digitCount > 0) {
                        if (dialedText != null) {
                            if (dialedText.length() > 0) {
                                StringBuilder dialedTextBuilder = new StringBuilder(dialedText);
                                dialedTextBuilder.deleteCharAt(cursorPosition - 1);
                                dialedText = dialedTextBuilder.toString();
                                numberField.setText(dialedText);

                                // A failed setSelection is caught here so that digitCount is still
                                // decremented.
                                try {
                                    numberField.setSelection(cursorPosition - 1);
                                } catch (Exception ex) {

                                    ex.printStackTrace();
                                }

                                digitCount--;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;


        }
    }


    /**
     * Shows the account number or the title according to the stored account name. Then, when
     * profiles exist, it sets the status icon to online if any profile state's displayName matches
     * the name, ignoring case, and to busy otherwise.
     */
    private void updateRegistrationStatus() {

        AppPreferences.getInstance(getActivity());
        String registeredNum = "" + AppPreferences.getString("ac_username");
        if (registeredNum.trim().toString().length() > 0) {
            headView.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            registeredNumView.setVisibility(View.VISIBLE);
            registeredNum = registeredNum.replace("+91", "+91 ");
            registeredNumView.setText(registeredNum);
        } else {
            headView.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.INVISIBLE);
            registeredNumView.setVisibility(View.INVISIBLE);
        }


        try {

            statusIcon.setVisibility(View.VISIBLE);
            if (registeredNum.trim().length() > 0) {
                AppPreferences.getInstance(getActivity());
                String accountUserName = "" + AppPreferences.getString("ac_username");

                // The icon image is only chosen for names longer than one character.
                if (registeredNum.trim().length() > 1) {
                    String accStatus = "Unregistered";

                    // Scans every profile state with no early exit; one match is enough to mark
                    // the account registered.
                    for (SipProfileState profileState : TabsViewPagerFragmentActivity.profileStates) {
                        String userNameStr = "" + profileState.displayName ;

                        if (accountUserName.equalsIgnoreCase(userNameStr)) {
                            accStatus = "Registered";
                        }
                    }
                    // With no SIP profiles the icon keeps whatever image it already had.
                    if (TabsViewPagerFragmentActivity.sipProfiles.size() > 0) {
                        if (accStatus.equalsIgnoreCase("Registered")) {
                            statusIcon.setVisibility(View.VISIBLE);
                            statusIcon.setImageResource(android.R.drawable.presence_online);
                        } else {
                            statusIcon.setImageResource(android.R.drawable.presence_busy);
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns false, so the press is not consumed and the platform also delivers onClick when the
     * finger lifts. Digit keys 1 to 9, star and hash dial their speed-dial slots, and clear
     * empties the field.
     */
    @Override
    public boolean onLongClick(View view) {
        int index = 0;
        switch (view.getId()) {

            case R.id.ll_bt0:

                // "+" goes in only when the field is empty or the cursor sits at the start, so it
                // can only lead the number.
                if (dialedText.length() == 0 ||( numberField.getSelectionEnd() == 0)) {
                    this.pressedKey = "+";
                    appendKey();
                }

                // The long-press tone plays even when no "+" was inserted.
                keyTones.playLongPress();

                break;

            case R.id.ll_bt1:
                index = 1;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt2:
                index = 2;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt3:
                index = 3;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt4:
                index = 4;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt5:
                index = 5;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt6:
                index = 6;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt7:
                index = 7;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt8:
                index = 8;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt9:
                index = 9;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt_star:
                // Star is slot 10 and hash slot 12, as SpeedDialActivity shows them. Slot 11 is never
                // reached from a key.
                index = 10;
                dialSpeedDial(index);
                break;
            case R.id.ll_bt_hash:
                index = 12;
                dialSpeedDial(index);
                break;
            case R.id.ll_clear:
                // The state is reset to empty, so the click that follows on the clear key finds
                // digitCount at zero and does nothing.
                dialedText = "";
                numberField.setText("");
                digitCount = 0;
                break;
        }

        return false;
    }

    /**
     * Reads speed-dial slots stored under the "s_d_" prefix, keyed 1 to 12. On first use it only
     * seeds the store and dials nothing. Later it sends the call broadcast for the slot's number
     * if both its name (key) and number (value) are non-blank.
     */
    private void dialSpeedDial(int index) {
        HashMap<Integer, KeyValue> contactsMap = AppPreferences.getInstance(getActivity()).getContactMap("s_d_");

        // An empty speed dial store is initialised with 12 blank entries
        if (contactsMap.size() == 0) {
            for (int i = 1; i <= 12; i++) {
                KeyValue kv = new KeyValue();
                kv.key = "";
                kv.value = "";
                contactsMap.put(i, kv);
                AppPreferences.putContactMap("s_d_", contactsMap);
            }
        } else {
            KeyValue kv = contactsMap.get(index);
            String contactName = kv.key;
            String contactNumber = kv.value;
            if (contactName.trim().length() > 0) {
                if (contactNumber.trim().length() > 0) {
                    String calleeNumber = contactNumber;
                    String callPrefix = "";
                    // A "+" anywhere in the stored number is kept as a leading "+", and every
                    // other non-digit is stripped. "+91 98765-43210" becomes "+919876543210", and
                    // "(080) 1234" becomes "0801234".
                    if (calleeNumber.contains("+")) {
                        callPrefix = "+";
                    }
                    calleeNumber = calleeNumber.replaceAll("[^0-9]", "").trim();
                    calleeNumber = callPrefix + "" + calleeNumber;

                    Intent permissionIntent = new Intent("http://203.0.113.10:8080/GcmDiallerApi/GetUserPermissions");
                    permissionIntent.putExtra("mobile", "" + calleeNumber);
                    permissionIntent.putExtra("permission_name", "auc");
                    getActivity().sendBroadcast(permissionIntent, TabsViewPagerFragmentActivity.CALL_PERMISSION);
                }
            }
        }
    }

    /**
     * Can run before the view exists. The map is stored first, and the views are null-checked; if
     * the list is null, the adapter step throws into its catch and onCreateView builds the adapter
     * later from the stored map.
     */
    public final void showCallLogs(final LinkedHashMap<String, ArrayList<MessageRecord>> callLogs) {
        this.callLogs = callLogs;
        try {
            if (callLogs.size() > 0) {
                if (callLogsContainer != null) {
                    callLogsContainer.setVisibility(View.GONE);
                }
                if (callLogList != null) {
                    callLogList.setVisibility(View.VISIBLE);
                }
            } else {
                if (callLogsContainer != null) {
                    callLogsContainer.setVisibility(View.VISIBLE);
                }
                if (callLogList != null) {
                    callLogList.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Each call builds a new adapter over the given map and registers the row click
            // listener again.
            callLogAdapter = new KeypadCallLogAdapter(NewKeypadFragmentView.this, callLogs, "ALL");
            callLogList.setAdapter(callLogAdapter);
            callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    // The number of the row shown at the clicked position.
                    String mobileNumber = "" + ((MessageRecord) callLogAdapter.getItem(position)).messageId;
                    if (mobileNumber.length() != 0) {

                        numberField.setText(mobileNumber);
                        dialedText = mobileNumber;
                        digitCount = dialedText.length();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the status icon, redraws the log list, then loads any number left under
     * callToNumberKey into the field with the cursor at the end.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView, so statusIcon, which setRegistrationState uses without a null
        // check, already exists.
        setRegistrationState("Registered");

        if (callLogList != null) {
            if (callLogAdapter != null) {
                try {
                    callLogAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //callToNumberKey
        try{
            if(numberField!=null){
                WingsDatabaseHelper helper= new WingsDatabaseHelper(getActivity());
                // A non-empty stored value replaces dialedText, digitCount and the field together,
                // and an empty value is then written under the same key through AppPreferences.
                String callToStr = helper.getDataValue(AppConfig.callToNumberKey);
                if(callToStr.length() >0){
                    dialedText = callToStr;
                    digitCount = callToStr.length();
                    numberField.setText(callToStr);
                    numberField.setSelection(digitCount);
                    AppPreferences.getInstance(getActivity());
                    AppPreferences.putString(AppConfig.callToNumberKey, "");

                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Hides the call options panel with the slide-down animation if it is showing, and returns
     * false either way.
     */
    @Override
    public final boolean handleBackPress() {
        boolean handled = false;
        if (callOptionsPanel.getVisibility() == View.VISIBLE) {
            Animation slideDown = AnimationUtils.loadAnimation(getContext(),
                    R.anim.bottom_down);

            callOptionsPanel.startAnimation(slideDown);
            callOptionsPanel.setVisibility(View.GONE);

        }
        return handled;
    }

    /**
     * For "Registered", hides the icon when the account name is one character or less, and
     * otherwise sets online or busy from the profile lists. For any other state, hides the icon
     * only when there is no name and shows the busy image. A name longer than one character then
     * runs updateRegistrationStatus, which sets header, number and icon again.
     */
    public final void setRegistrationState(String registrationState) {
        AppPreferences.getInstance(getActivity());
        String accountUserName = "" + AppPreferences.getString("ac_username");
        if (registrationState.equalsIgnoreCase("Registered")) {
            if (accountUserName.trim().length() <= 1) {
                statusIcon.setVisibility(View.GONE);
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                String accStatus = "Unregistered";

                for (SipProfileState profileState : TabsViewPagerFragmentActivity.profileStates) {
                    String userNameStr = "" + profileState.displayName ;

                    if (accountUserName.equalsIgnoreCase(userNameStr)) {
                        accStatus = "Registered";
                    }
                }
                if (TabsViewPagerFragmentActivity.sipProfiles.size() > 0) {
                    if (accStatus.equalsIgnoreCase("Registered")) {
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(android.R.drawable.presence_online);
                    } else {
                        statusIcon.setImageResource(android.R.drawable.presence_busy);
                    }
                }


            }
        } else {

            if (accountUserName.trim().length() == 0) {
                statusIcon.setVisibility(View.GONE);
            }


            statusIcon.setImageResource(android.R.drawable.presence_busy);
        }

        if (accountUserName.trim().length() > 1) {
            updateRegistrationStatus();
        }
    }


    /**
     * Shows the given account name without reading preferences, and null-checks each view so it
     * can be called before the view exists. A non-empty name shows the icon, online or busy by
     * profile match, and the spaced number in place of the title. An empty name shows the title
     * again.
     */
    public final void showNumber(String accountUserName) {
        try {
            // A null argument throws at trim and is caught below, so nothing is changed.
            if (accountUserName.trim().toString().length() > 0) {
                if (statusIcon != null) {
                    statusIcon.setVisibility(View.VISIBLE);
                }


                String accStatus = "Unregistered";

                for (SipProfileState profileState : TabsViewPagerFragmentActivity.profileStates) {
                    String userNameStr = "" + profileState.displayName ;
                    if (accountUserName.equalsIgnoreCase(userNameStr)) {
                        accStatus = "Registered";
                    }
                }
                if (TabsViewPagerFragmentActivity.sipProfiles.size() > 0) {
                    if (statusIcon != null) {
                        if (accStatus.equalsIgnoreCase("Registered")) {
                            statusIcon.setVisibility(View.VISIBLE);
                            statusIcon.setImageResource(android.R.drawable.presence_online);
                        } else {
                            statusIcon.setImageResource(android.R.drawable.presence_busy);
                        }
                    }

                }

                if (headView != null) {
                    headView.setVisibility(View.GONE);
                }


                if (statusIcon != null) {
                    statusIcon.setVisibility(View.VISIBLE);
                }
                if (registeredNumView != null) {
                    registeredNumView.setVisibility(View.VISIBLE);
                    // Same spacing as in onCreateView: "+919876543210" is shown as "+91
                    // 9876543210".
                    accountUserName = accountUserName.replace("+91", "+91 ");
                    registeredNumView.setText(accountUserName);
                }

            } else {
                if (headView != null) {
                    headView.setVisibility(View.VISIBLE);
                }
                if (statusIcon != null) {
                    statusIcon.setVisibility(View.INVISIBLE);
                }
                if (registeredNumView != null) {
                    registeredNumView.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}
