/*
 * Fills a list with one row per string. Each row shows the item's text and the icon at the same
 * index of a parallel array of drawable ids. A new row is inflated on every getView call.
 */
package com.elnovio.wings.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovio.wings.R;

import java.util.ArrayList;

public final class IconListAdapter extends ArrayAdapter<String> {
private final Activity activity;
private final ArrayList<String> items;
/**
 * Indexed by the same position as items, so it needs at least as many entries as items or getView
 * throws ArrayIndexOutOfBoundsException.
 */
private final Integer[] icons;
private TextView txtTitle;



public IconListAdapter(Activity activity, ArrayList<String> items, Integer[] icons) {
 super(activity, R.layout.list_items, items);
 this.activity = activity;
 this.items = items;
 this.icons = icons;
}

public final View getView(int position,View view,ViewGroup parent) {
 LayoutInflater inflater=activity.getLayoutInflater();
 // With a null root the attach flag has no effect, and the row passed in by the list is never
 // reused.
 View rowView=inflater.inflate(R.layout.list_items, null,true);
 
 txtTitle = rowView.findViewById(R.id.txt);
 

 ImageView imageView = rowView.findViewById(R.id.img2);
 txtTitle.setText(items.get(position));

 imageView.setImageResource(icons[position]);
 return rowView;

}
}
