/*
 * Lists language names for selection and marks the one at the selected index with bold black text.
 * It reuses the row the list view passes in when there is one. For that reason every row first
 * gets the normal style, and only then is the selected row styled.
 */
package com.elnovio.wings.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.utility.AppUtils;

public final class LanguageAdapter extends BaseAdapter {

	// Declare Variables
	String[] languages;
	private Context context;
	/**
	 * Index into languages; a value outside the array means no row is styled as selected.
	 */
	int selected = 0;

	public LanguageAdapter(Context context, String[] languages, int selected) {

		this.languages = languages;
		this.context = context;
		this.selected =  selected;

	}
	public final int getCount() {
		return languages.length;
	}

	public final Object getItem(int pos) {
		// Returns the language name itself, so callers can read the choice from the clicked
		// position.
		return languages[pos];
	}

	public final long getItemId(int pos) {
		return 0;
	}

	public final View getView(final int pos, View row, ViewGroup parent) {
		View rowView = row;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.wings_language_adapter, null);
		}
		TextView language_name = rowView.findViewById(R.id.language_name);
		language_name.setTypeface(AppUtils.getAppTypeface(context));
		
		language_name.setText(languages[pos]);
		// Resetting size, color and weight here matters because a recycled row may have been the
		// bold selected row.
		language_name.setTextSize(16);
		language_name.setTextColor(Color.parseColor("#808080"));
		language_name.setTypeface(AppUtils.getAppTypeface(context), Typeface.NORMAL);
		
		if(pos == selected){
			// For the selected row the tick_mark view is hidden, along with the bold black text.
			RelativeLayout tick_mark = rowView.findViewById(R.id.tick_mark);
			tick_mark.setVisibility(View.GONE);
			language_name.setTypeface(AppUtils.getAppTypeface(context), Typeface.BOLD);
			language_name.setTextSize(16);
			language_name.setTextColor(Color.parseColor("#000000"));
		}
		
		return rowView;
	}

}
