/*
 * Keeps twelve speed-dial slots, keyed 1 to 12, in a map of KeyValue entries whose key holds a
 * contact name and whose value holds a number. After every change the whole map is persisted
 * through AppPreferences under "s_d_". onCreate loads the map, seeding empty slots when none are
 * stored, and refreshGrid shows one grid row per entry. Tapping an empty row records it in
 * selectedSlot and opens SpeedDialContactSelector for a result, and onActivityResult then fills
 * that slot. Tapping a filled row asks for confirmation and then clears it.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovio.wings.R;
import com.elnovio.wings.model.KeyValue;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;

import java.util.HashMap;

public class SpeedDialActivity extends Activity implements View.OnClickListener {
    // Request Code
    final int requestCode = 45689;

    //~ Instance fields --------------------------------------------------------

    ImageView       backButton;
    TextView        headingView;
    GridView        speedDialGrid;
    SpeedDialAdapter speedDialAdapter;
    /**
     * Maps slot number to entry. This empty map is replaced in onCreate by the stored one, and
     * getView expects a key for every position+1 below getCount.
     */
    HashMap<Integer, KeyValue> speedDials      = new HashMap<Integer, KeyValue>();
    /**
     * Set when a row is tapped and read later, when the picker result or the clear confirmation
     * arrives. It is kept in the saved state, so a result that comes after a rotation still goes
     * to the tapped slot.
     */
    int             selectedSlot     = 1;
    /**
     * Used for reading; writes go through the static AppPreferences.putContactMap.
     */
    AppPreferences  preferenceStore;

    //~ Methods ----------------------------------------------------------------

    public final void refreshGrid() {
        // A new adapter makes the grid redraw every row from the current speedDials, which is how
        // each change becomes visible.
        speedDialAdapter = new SpeedDialAdapter();
        speedDialGrid.setAdapter(speedDialAdapter);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                // Concatenating with "" turns a null extra into the text "null", not an empty
                // string.
                String contactName = "" +
                    data.getExtras().getString("contactName");
                String contactNumber = "" +
                    data.getExtras().getString("contactNumber");

                // Only a result whose name and number are both non-blank after trimming is stored;
                // otherwise the slot stays as it was.
                if ((contactName.trim().length() > 0) &&
                        (contactNumber.trim().length() > 0)) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = contactName;
                    keyValue.value = contactNumber;
                    // The row tap set selectedSlot before the picker opened, so the result lands
                    // in that slot.
                    speedDials.put(selectedSlot, keyValue);
                    AppPreferences.putContactMap("s_d_", speedDials);
                    refreshGrid();
                }
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            finish();

            break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings_ui_speed_dial);
        preferenceStore = AppPreferences.getInstance(this);
        // Restores the slot tapped before a recreation; 1 is the fallback when none was saved.
        if (savedInstanceState != null) {
            selectedSlot = savedInstanceState.getInt("selectedSlot", 1);
        }

        speedDials = preferenceStore.getContactMap("s_d_");

        // With nothing stored, slots 1 to 12 get empty entries so every grid position has an entry
        // to read. The map is saved inside the loop, so the last write holds all twelve.
        if (speedDials.size() == 0) {
            for (int i = 1; i <= 12; i++) {
                KeyValue keyValue = new KeyValue();
                keyValue.key = "";
                keyValue.value = "";
                speedDials.put(i, keyValue);
                AppPreferences.putContactMap("s_d_", speedDials);
            }
        }

        backButton      = findViewById(R.id.back_button);
        headingView     = findViewById(R.id.tv_heading);
        speedDialGrid   = findViewById(R.id.gv_speed_dial_view);
        // refreshGrid needs speedDialGrid, so it runs only after the lookups above.
        backButton.setOnClickListener(this);
        refreshGrid();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedSlot", selectedSlot);
    }

    protected void onResume() {
        super.onResume();
        // The heading is set on each resume rather than once in onCreate, so it is recomputed
        // whenever the screen returns to the foreground.
        headingView.setText(AppUtils.getLocalizedString(SpeedDialActivity.this,
                getString(R.string.string_speed_dial)));
    }

    /**
     * Groups a row's subviews; getView fills a new one on every call.
     */
    static final class ViewHolder {
        TextView visibleNumberView;
        TextView speedDialNameView;
        TextView speedDialNumberView;
        ImageView addContactButton;
        LinearLayout speedDialLayout;
    }

    final class SpeedDialAdapter extends BaseAdapter {
        public int getCount() {
            // The row count follows the map size, which is twelve when seeded here.
            return speedDials.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getLayoutInflater().inflate(R.layout.wings_ui_row_item_speed_dial, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.visibleNumberView  = v.findViewById(R.id.tv_visible_number);
            viewHolder.speedDialNameView = v.findViewById(R.id.tv_speed_dial_name);
            viewHolder.speedDialNumberView = v.findViewById(R.id.tv_speed_dial_number);
            viewHolder.addContactButton = v.findViewById(R.id.add_new_contact);
            viewHolder.speedDialLayout = v.findViewById(R.id.speed_dial_view);

            // Grid positions start at 0 and slots at 1, so position 0 reads slot 1 and position 11
            // reads slot 12.
            KeyValue keyValue = speedDials.get(position + 1);

            String speedDialNumber = (position + 1) + "";

            // Positions 0 to 8 are labelled 1 to 9, and the last three use keypad symbols. For
            // example, position 10 shows "0" but holds slot 11.
            if (position == 9) {
                speedDialNumber = "*";
            } else if (position == 10) {
                speedDialNumber = "0";
            } else if (position == 11) {
                speedDialNumber = "#";
            }

            viewHolder.visibleNumberView.setText(speedDialNumber);

            // A slot counts as empty when its trimmed name is blank; it then shows only the add
            // button.
            if ((keyValue.key.trim().length() == 0) &&
                    (keyValue.key.trim().length() == 0)) {
                viewHolder.addContactButton.setVisibility(View.VISIBLE);
                viewHolder.speedDialNameView.setVisibility(View.GONE);
                viewHolder.speedDialNumberView.setVisibility(View.GONE);
            } else {
                viewHolder.addContactButton.setVisibility(View.GONE);
                viewHolder.speedDialNameView.setText(keyValue.key);
                viewHolder.speedDialNumberView.setText(keyValue.value);
            }

            v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The row labelled "0" (position 10, slot 11) ignores taps, so this screen
                        // never assigns or clears slot 11.
                        if (position == 10) {
                            return;
                        }

                        selectedSlot = position + 1;

                        KeyValue keyValue = speedDials.get(selectedSlot);

                        if ((keyValue.key.trim().length() == 0) &&
                                (keyValue.key.trim().length() == 0)) {
                            Intent selectContactIntent = new Intent(SpeedDialActivity.this,
                                    SpeedDialContactSelector.class);
                            // The flag is sent as the String "false", not as a boolean extra.
                            selectContactIntent.putExtra("isKeyPadOptionShouldShow", "false");
                            // This is the request code that onActivityResult checks, so the
                            // picker's result is accepted there.
                            startActivityForResult(selectContactIntent, requestCode);
                        } else {
                            try {
                                // A filled slot is cleared only through this confirmation. Any
                                // exception while building or showing the dialog is printed, and
                                // the tap then has no further effect.
                                AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(SpeedDialActivity.this);
                                String deleteContactText = AppUtils.getLocalizedString(SpeedDialActivity.this,
                                        getString(R.string.string_clear_contact));
                                String deleteContactMsg = AppUtils.getLocalizedString(SpeedDialActivity.this,
                                        getString(R.string.string_clear_speed_dial));
                                confirmDialogBuilder.setTitle(deleteContactText);
                                confirmDialogBuilder.setMessage(deleteContactMsg);
                                confirmDialogBuilder.setPositiveButton("Proceed",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                            DialogInterface      dialog,
                                            int                  which
                                        ) {
                                            KeyValue keyValue = new KeyValue();
                                            keyValue.key = "";
                                            keyValue.value = "";
                                            // Clearing writes a fresh empty entry instead of
                                            // removing the key, so every position keeps an entry
                                            // and getCount stays unchanged.
                                            speedDials.put(selectedSlot, keyValue);
                                            AppPreferences.putContactMap("s_d_", speedDials);
                                            refreshGrid();
                                        }
                                    });
                                confirmDialogBuilder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                            DialogInterface      dialog,
                                            int                  which
                                        ) {
                                            // Cancel leaves the slot and the stored map untouched.
                                            dialog.cancel();
                                        }
                                    });

                                confirmDialogBuilder.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

            return v;
        }
    }
}
