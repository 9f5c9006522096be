/*
 * Lets the user pick a display language from a two-item list and stores the choice as "en" or "hn"
 * under the "language" shared preference, which Registration reads. onCreate stores "en" up front
 * to match the first item, which is the initial selection. Each list tap rewrites the preference,
 * relabels the three buttons and rebuilds the adapter with the tapped index. The Next button moves
 * on to InitialAddNewAccount and closes this screen.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elnovio.wings.R;
import com.elnovio.wings.adapter.LanguageAdapter;
import com.elnovio.wings.utility.AppUtils;

public class SelectLanguage extends Activity {
    //~ Instance fields --------------------------------------------------------

    int            selectedIndex = 0;
    ListView       languageListView;
    LanguageAdapter languageAdapter;
    /**
     * These are the list labels. onItemClick compares the tapped item against these same literals,
     * so changing a label here without changing its branch means a tap on it stores nothing.
     */
    String[]       languages = { "English", "\u0939\u093f\u0928\u094d\u0926\u0940" };
    Button         welcomeButton;
    Button         chooseLanguageButton;
    Button         nextButton;

    //~ Methods ----------------------------------------------------------------

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_select_language);

        chooseLanguageButton = findViewById(R.id.choose_language);
        welcomeButton        = findViewById(R.id.welcome);
        nextButton           = findViewById(R.id.next);

        chooseLanguageButton.setTypeface(AppUtils.getAppTypeface(getApplicationContext()),
            Typeface.NORMAL);
        welcomeButton.setTypeface(AppUtils.getAppTypeface(getApplicationContext()), Typeface.NORMAL);

        languageListView = findViewById(R.id.language_list_view);

        languageAdapter = new LanguageAdapter(this, languages, selectedIndex);
        languageListView.setAdapter(languageAdapter);

        // This runs on every creation, so returning to this screen resets the stored code to "en"
        // until another item is tapped. commit writes synchronously before the next line runs.
        SharedPreferences         prefs       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor  prefsEditor = prefs.edit();
        prefsEditor.putString("language", "en");
        prefsEditor.commit();

        nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(SelectLanguage.this, InitialAddNewAccount.class);
                    startActivity(i);
                    // finish removes this screen, so Back from the next screen does not return
                    // here.
                    finish();
                }
            });

        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                    // Kept so the adapter rebuilt below receives the tapped position.
                    selectedIndex = position;

                    // ListView Clicked item value
                    String itemValue = (String) languageListView.getItemAtPosition(position);

                    // Item 0 maps to "en". The button texts in both branches come from literals
                    // rather than string resources.
                    if (itemValue.equals("English")) {
                        SharedPreferences         prefs       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor  prefsEditor = prefs.edit();
                        prefsEditor.putString("language", "en");
                        prefsEditor.commit();
                        nextButton.setText("Next");
                        welcomeButton.setText("Welcome");
                        chooseLanguageButton.setText("Choose Language");
                    } else if (itemValue.equals("\u0939\u093f\u0928\u094d\u0926\u0940")) {
                        SharedPreferences         prefs       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor  prefsEditor = prefs.edit();
                        prefsEditor.putString("language", "hn");
                        prefsEditor.commit();
                        nextButton.setText("\u0906\u0917\u0947 \u092c\u0921\u093c\u0947");
                        welcomeButton.setText("\u0938\u094d\u0935\u093e\u0917\u0924 \u0939\u0948");
                        chooseLanguageButton.setText("\u092d\u093e\u0937\u093e \u091a\u0941\u0928\u0947");
                    }

                    // A fresh adapter is built on each tap with the new selectedIndex and set on
                    // the list, which redraws every row.
                    languageAdapter = new LanguageAdapter(SelectLanguage.this, languages,
                            selectedIndex);
                    languageListView.setAdapter(languageAdapter);
                }
            });
    }
}
