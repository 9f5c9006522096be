/*
 * Lets the user pick the app language from a two-entry list and applies it by restarting the app.
 * Tapping a row stages "en" or "hn" under the "language" key in a SharedPreferences editor and
 * redraws the list with that row selected, but nothing is saved yet. Save opens a confirmation
 * dialog. Only OK commits the staged value and relaunches Splash in a fresh task, so the app
 * starts again with the committed setting.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.utility.AppUtils;

public class ChangeLanguage extends Activity {

	/**
	 * Display names. The click handler maps them to codes by exact text match, so these strings
	 * must stay identical to the ones compared there.
	 */
	String[] languages = { "English", "हिन्दी" };
	ListView languageList;
	LanguageAdapter languageAdapter;
	SharedPreferences preferences;
	/**
	 * One editor is kept for the activity's whole life, so a staged pick survives until OK commits
	 * it. Cancel leaves it uncommitted.
	 */
	SharedPreferences.Editor preferencesEditor;
	Button saveButton;
	int selectedIndex = 0;
	Button changeLanguageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wings_ui_change_language);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		preferencesEditor = preferences.edit();

		// The saved code picks the highlighted row: "en" gives 0, "hn" gives 1, and any other code
		// keeps the default 0. With no saved value, the default "en" selects row 0.
		AppConfig.languageCode = PreferenceManager.getDefaultSharedPreferences(
				ChangeLanguage.this).getString("language", "en");

		if (AppConfig.languageCode.equals("en")) {
			selectedIndex = 0;
		} else if (AppConfig.languageCode.equals("hn")) {
			selectedIndex = 1;
		}

		changeLanguageButton = findViewById(R.id.choose_language);
		saveButton = findViewById(R.id.next);
		changeLanguageButton.setTypeface(
				AppUtils.getAppTypeface(getApplicationContext()), Typeface.NORMAL);
		languageList = findViewById(R.id.language_list_view);
		languageAdapter = new LanguageAdapter(this, languages, selectedIndex);
		languageList.setAdapter(languageAdapter);
		saveButton.setText(AppUtils.getLocalizedString(this,
				getString(R.string.string_save_changes)));
		changeLanguageButton.setText(AppUtils.getLocalizedString(this,
				getString(R.string.string_change_language)));

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// making a dialog when press save button with ok and cancel

				AlertDialog.Builder builder = new AlertDialog.Builder(
						ChangeLanguage.this);

				// Reads the committed value again, this time with an empty default. A row that was
				// picked but not yet saved is not in it.
				AppConfig.languageCode = PreferenceManager
						.getDefaultSharedPreferences(ChangeLanguage.this)
						.getString("language", "");

				String titleName = AppUtils.getLocalizedString(
						ChangeLanguage.this,
						getString(R.string.string_alert));
				String message = AppUtils.getLocalizedString(
						ChangeLanguage.this, getString(R.string.string_change_language_alert));
				String pButtonText = AppUtils.getLocalizedString(
						ChangeLanguage.this, getString(R.string.string_ok));
				String nButtonText = AppUtils.getLocalizedString(
						ChangeLanguage.this, getString(R.string.string_cancel));

				builder.setTitle(titleName);

				builder.setMessage(message);

				builder.setPositiveButton(pButtonText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// commit writes synchronously, so the value is stored before
								// Splash starts.
								preferencesEditor.commit();
								// NEW_TASK together with CLEAR_TASK discards the existing task, so
								// no screen from before the change remains on the back stack.
								Intent resetLanguage = new Intent(
										ChangeLanguage.this, Splash.class);
								resetLanguage
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								resetLanguage
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(resetLanguage);

								finish();
								dialog.cancel();
							}

						});

				builder.setNegativeButton(nButtonText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				builder.show();
			}
		});

		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Each tap replaces the staged value, so the last pick before OK is the one saved.
				// The adapter is rebuilt with the new index to move the highlight.
				selectedIndex = position;

				String selectedLanguage = (String) languageList
						.getItemAtPosition(position);

				if (selectedLanguage.equals("English")) {
					preferencesEditor.putString("language", "en");
				} else if (selectedLanguage.equals("हिन्दी")) {
					preferencesEditor.putString("language", "hn");
				}

				saveButton.setText(AppUtils.getLocalizedString(
						ChangeLanguage.this,
						getString(R.string.string_save_changes)));
				changeLanguageButton.setText(AppUtils.getLocalizedString(
						ChangeLanguage.this,
						getString(R.string.string_change_language)));

				languageAdapter = new LanguageAdapter(ChangeLanguage.this,
						languages, selectedIndex);
				languageList.setAdapter(languageAdapter);
			}
		});
	}

}
