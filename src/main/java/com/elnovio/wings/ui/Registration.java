/*
 * Shows a phone-number entry screen with its own on-screen digit pad. onCreate does all the work:
 * it binds the views, picks label texts from the language code stored under the "language"
 * preference, and installs touch listeners. Each digit button appends its own current label to the
 * end of phoneEditText on press and tints itself until release, and the backspace image removes
 * the last character. The soft keyboard is requested for the field at creation and again on each
 * click, long click or touch of it. All key listeners read and write the same field text.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.utility.AppUtils;

/**
 * An Activity with no methods besides onCreate, so every view and listener is wired once per
 * creation.
 */
public class Registration extends Activity {
    //~ Static fields/initializers ---------------------------------------------

    public static final String TAG = "Registration";

    //~ Instance fields --------------------------------------------------------

    Button           buttonOne;
    Button           buttonTwo;
    Button           buttonThree;
    Button           buttonFour;
    Button           buttonFive;
    Button           buttonSix;
    Button           buttonSeven;
    Button           buttonEight;
    Button           buttonNine;
    Button           buttonZero;
    /**
     * Image that acts as backspace; it has no label, so it gets no typeface or text below.
     */
    ImageView        backspaceButton;
    /**
     * Holds the number being composed. The key listeners read its whole text on each press and
     * either rebuild it or edit it in place.
     */
    EditText         phoneEditText;
    /**
     * Label beside the field whose text comes from the chosen language branch; it is display only
     * and never added to phoneEditText.
     */
    TextView         countryCodeView;
    TextView         headingView;
    TextView         descriptionView;

    //~ Methods ----------------------------------------------------------------

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wings_ui_registration);

        // setStatusBarColor exists only from API 21, hence the version check; on older devices the
        // status bar keeps its theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Change the status bar color
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // draw the system bar backgrounds
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // clear FLAG_TRANSLUCENT_STATUS flag
            window.setStatusBarColor(getResources().getColor(R.color.header_color)); // changing status bar to different color.
        }

        // These lookups rely on the ids existing in wings_ui_registration; a missing id gives
        // null, and the setTypeface call on it below would throw.
        headingView      = findViewById(R.id.whats_your_number);
        descriptionView  = findViewById(R.id.title_description);

        phoneEditText    = findViewById(R.id.mobile_edittext);
        countryCodeView  = findViewById(R.id.country_code);
        // Replaces the field's background drawable with a transparent colour, so only its text and
        // hint show.
        phoneEditText.setBackgroundColor(Color.TRANSPARENT);

        buttonOne        = findViewById(R.id.press_one);
        buttonTwo        = findViewById(R.id.press_two);
        buttonThree      = findViewById(R.id.press_three);
        buttonFour       = findViewById(R.id.press_four);
        buttonFive       = findViewById(R.id.press_five);
        buttonSix        = findViewById(R.id.press_six);
        buttonSeven      = findViewById(R.id.press_seven);
        buttonEight      = findViewById(R.id.press_eight);
        buttonNine       = findViewById(R.id.press_nine);
        buttonZero       = findViewById(R.id.press_zero);
        backspaceButton  = findViewById(R.id.press_cross);

        // Every text-bearing view gets the app typeface through fourteen separate
        // AppUtils.getAppTypeface calls, so any change to how that method loads the font affects
        // each of them.
        headingView.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        descriptionView.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        phoneEditText.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonOne.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonTwo.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonThree.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonFour.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonFive.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonSix.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonSeven.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonEight.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonNine.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        buttonZero.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));
        countryCodeView.setTypeface(AppUtils.getAppTypeface(getApplicationContext()));

        // The language picker in SelectLanguage writes "en" or "hn" to this preference. The value
        // is copied into the static AppConfig.languageCode, where it stays after this screen is
        // gone.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing stored the default is "". Neither branch below matches an empty or unknown
        // code, so in that case the views keep whatever text the layout gives them.
        AppConfig.languageCode = sharedPreferences.getString("language", "");

        // These button labels are more than display: the digit listeners append the button's
        // current text, so the strings chosen in this branch are exactly what ends up in
        // phoneEditText.
        if (AppConfig.languageCode.equals("en")) {
            headingView.setText(getString(R.string.Whatsyournumber));
            descriptionView.setText(getString(R.string.title_description));
            phoneEditText.setHint(getString(R.string.phone_number));
            buttonOne.setText(getString(R.string.one));
            buttonTwo.setText(getString(R.string.two));
            buttonThree.setText(getString(R.string.three));
            buttonFour.setText(getString(R.string.four));
            buttonFive.setText(getString(R.string.five));
            buttonSix.setText(getString(R.string.six));
            buttonSeven.setText(getString(R.string.seven));
            buttonEight.setText(getString(R.string.eight));
            buttonNine.setText(getString(R.string.nine));
            buttonZero.setText(getString(R.string.zero));
            countryCodeView.setText(getString(R.string.country_code1));
        } else if (AppConfig.languageCode.equals("hn")) {
            // Makes the same assignments as the "en" branch, taken from the alternate string set.
            headingView.setText(getString(R.string.hindiWhatsyournumber));
            descriptionView.setText(getString(R.string.hindititle_description));
            phoneEditText.setHint(getString(R.string.hindiphone_number));
            buttonOne.setText(getString(R.string.hindione));
            buttonTwo.setText(getString(R.string.hinditwo));
            buttonThree.setText(getString(R.string.hindithree));
            buttonFour.setText(getString(R.string.hindifour));
            buttonFive.setText(getString(R.string.hindifive));
            buttonSix.setText(getString(R.string.hindisix));
            buttonSeven.setText(getString(R.string.hindiseven));
            buttonEight.setText(getString(R.string.hindieight));
            buttonNine.setText(getString(R.string.hindinine));
            buttonZero.setText(getString(R.string.hindizero));
            countryCodeView.setText(getString(R.string.hindicountry_code));
        }

        // The keyboard is requested once before focus is asked for, and again only if requestFocus
        // reports that the field took focus. SHOW_IMPLICIT is a request the system may ignore.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT); // Displays software keyboard.

        if (phoneEditText.requestFocus()) { //Editext have focus or not?
            imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT); // Displays software keyboard.
        }

        // Returning false leaves the long press unconsumed, so the EditText's own long-press
        // handling still runs after the keyboard request.
        phoneEditText.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT); // Displays software keyboard.

                    return false;
                }
            });

        // Each tap on the field asks for the keyboard again, which covers the case where it was
        // dismissed after creation.
        phoneEditText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT); // Displays software keyboard.
                }
            });

        // Runs on every touch event of the field, not just the first. Returning false lets the
        // EditText still handle the touch for focus and caret placement.
        phoneEditText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent arg1) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_IMPLICIT); // Displays software keyboard.

                    return false;
                }
            });

        phoneEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    phoneEditText.getText().toString().length();
                }
            });

        // Digit keys act on press, not release: ACTION_DOWN appends, so holding a key adds one
        // digit. Returning true for every event keeps the button from running its own click
        // handling.
        buttonOne.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // Pressed
                        // This colour filter is the pressed look; it stays drawn over the
                        // background until ACTION_UP or ACTION_CANCEL clears it.
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        // Text is always appended at the end, whatever caret position the user
                        // chose. Example: with "98" in the field and a button labelled "1", the
                        // field becomes "981".
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonOne.getText().toString());
                        // Puts the caret after the last character, index 3 for "981", instead of
                        // where setText leaves it.
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    // ACTION_UP has no body and falls through, so release and cancel both clear
                    // the tint. Other actions such as moves do nothing but are still consumed.
                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL: // released
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonTwo.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        // Reads buttonTwo's label at press time, so a later change to its text
                        // changes the digit this key types.
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonTwo.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonThree.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        // Example: with an empty field and the label "3", the result is "3" with
                        // the caret at index 1.
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonThree.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonFour.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        // Rebuilding the text with setText replaces the whole content and calls
                        // the field's registered text watcher on each press.
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonFour.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonFive.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        // The appended text is buttonFive's label, not v's; v is used only for the
                        // tint.
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonFive.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonSix.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonSix.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonSeven.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonSeven.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonEight.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonEight.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonNine.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonNine.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        buttonZero.setOnTouchListener(new Button.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        // Zero is handled like any other key, so the number may start with it.
                        // Nothing here limits the length or checks leading digits.
                        phoneEditText.setText(phoneEditText.getText().toString() +
                            buttonZero.getText().toString());
                        phoneEditText.setSelection(phoneEditText.getText().length());

                        break;

                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });

        // Backspace edits the Editable in place instead of rebuilding the text. Like the digit
        // keys, it acts on ACTION_DOWN and consumes every event.
        backspaceButton.setOnTouchListener(new ImageView.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0x77000000,
                            PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();

                        // An empty field skips the delete, since delete(-1, 0) would be out of
                        // range. Example: "981" has length 3, and delete(2, 3) leaves "98".
                        int length = phoneEditText.getText().length();

                        if (length > 0) {
                            phoneEditText.getText().delete(length - 1, length);
                            // Moves the caret to the new end, index 2 for "98".
                            phoneEditText.setSelection(phoneEditText.getText().length());
                        }

                        break;

                    // Falls through like the digit keys, so the tint is cleared on release or
                    // cancel.
                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;
                    }

                    return true;
                }
            });
    }
}
