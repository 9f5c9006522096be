/*
 * Builds a multiple-choice list from the fixed codec names. When the activity is created, it sets
 * each tick from the stored preference, and each click writes the new tick back at once. A row's
 * position is its index in AUDIO_CODECS, so that array fixes both the rows and the key each row
 * reads and writes.
 */
package com.elnovio.wings.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.normetix.api.SipConfigManager;

/**
 * The audio codecs of the SIP layer for one band (argument band_type "nb" or "wb"), each with a
 * tick that turns it on or off in the SIP preferences under SipConfigManager.getCodecKey, e.g.
 * codec_wb_PCMU. SipService offers the codecs that are on.
 */
public class AudioCodecsFragment extends ListFragment {

    /**
     * RTP names of the audio codecs, in order of preference.
     */
    private static final String[] AUDIO_CODECS = {"PCMU", "PCMA", "G722", "GSM"};

    /**
     * Used when the fragment has no arguments or no band_type argument.
     */
    private String band = "nb";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            band = getArguments().getString("band_type", "nb");
        }
        // The multiple-choice row layout draws the tick, and the ListView, not the adapter, keeps
        // which rows are checked.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, AUDIO_CODECS));
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < AUDIO_CODECS.length; i++) {
            // A codec never stored reads as on, since getDefaultBoolean returns true for every
            // codec_ key.
            listView.setItemChecked(i, SipConfigManager.getPreferenceBooleanValue(getActivity(),
                    SipConfigManager.getCodecKey(AUDIO_CODECS[i], band)));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // In multiple-choice mode the ListView has already toggled the row when this runs, so
        // isItemChecked gives the new state, which is written at once.
        SipConfigManager.setPreferenceBooleanValue(getActivity(), SipConfigManager.getCodecKey(AUDIO_CODECS[position], band),
                listView.isItemChecked(position));
    }
}
