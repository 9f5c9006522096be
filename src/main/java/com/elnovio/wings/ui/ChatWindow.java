/*
 * Shows and sends the text conversation with one recipient. Messages come from
 * WingsDatabaseHelper.getMessagesFromNumber and are wrapped in a new MessageAdapter on every
 * refreshMessages call, which draws them as section headers or as incoming or outgoing bubbles.
 * Sending goes through the bound ISipService and then inserts the message locally with status
 * "181"; rows with status "184" offer a resend. onResume rewrites stored statuses and registers
 * two broadcast receivers that onPause unregisters, so they live only between resume and pause.
 * The chatOpenForKey preference holds the recipient while the screen exists and is cleared in
 * onDestroy.
 */
package com.elnovio.wings.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.Message2;
import com.elnovio.wings.utility.AppPreferences;
import com.elnovio.wings.utility.AppUtils;
import com.normetix.api.ISipService;
import com.normetix.service.SipService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 *
 * <h1>The ChatWindow class </h1>
 * It contains implementation of Chat
 * Screen
 *
 *
 */
public class ChatWindow extends Activity implements View.OnClickListener {
    private ListView messageList;
    private EditText messageInput, recipientInput;
    private LinearLayout backLayout, sendLayout, deleteLayout;
    private RelativeLayout recipientLayout;
    private WingsDatabaseHelper messageDatabase;
    /**
     * The other party's number, first taken from the "name" extra and replaced after the first
     * send in new-recipient mode; it is both the message_to_from filter and the SIP target.
     */
    private String recipient = "";
    /**
     * Stays 0 when the "acc_acc_id" preference is blank or the text "null"; otherwise it is parsed
     * as a long.
     */
    private long accountId = 0;
    /**
     * "yes" means the recipient input is shown and the number is typed by the user; the first
     * successful send sets it to "no".
     */
    String newRecipientMode = "no";

    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver presenceReceiver;

    private TextView participantName, recipientLabel;
    private ImageView presenceIcon;

    /**
     * Replaced by a fresh list from the database on every refreshMessages call.
     */
    private ArrayList<Message2> messages = new ArrayList<Message2>();
    MessageAdapter adapter;

    // Activity life cycle Method
    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_interface);
        // Only used as a non-null check in onDestroy; reads and writes go through static
        // AppPreferences methods.
        preferences = AppPreferences.getInstance(ChatWindow.this);
        messageDatabase = new WingsDatabaseHelper(ChatWindow.this);
        String accId = AppPreferences
                .getString("acc_acc_id");
        if (accId.trim().length() > 0 && !accId.trim().equalsIgnoreCase("null")) {
            accountId = Long.parseLong(accId);
        }
        // Connect to SipService
        bindService(new Intent(ChatWindow.this, SipService.class),
                sipConnection, Context.BIND_AUTO_CREATE);

        // sipService is filled in asynchronously by onServiceConnected after binding completes,
        // not by the time onCreate returns.
        deleteLayout = findViewById(R.id.delete_message);
        recipientLayout = findViewById(R.id.rl_recipient);
        backLayout = findViewById(R.id.ll_back);
        sendLayout = findViewById(R.id.send_message);
        participantName = findViewById(R.id.tv_participant_name);
        recipientLabel = findViewById(R.id.tv_recipient);
        messageList = findViewById(R.id.message_body_list);
        messageInput = findViewById(R.id.et_text_body);
        presenceIcon = findViewById(R.id.iv_presence);
        recipientInput = findViewById(R.id.et_recipient);

        backLayout.setOnClickListener(this);
        sendLayout.setOnClickListener(this);

        // Both extras are read without null checks, and the recipient is recorded under
        // chatOpenForKey until onDestroy clears it.
        recipient = getIntent().getExtras().getString("name");
        AppPreferences.putString(AppConfig.chatOpenForKey, recipient);
        newRecipientMode = getIntent().getExtras().getString(
                AppConfig.isComposingKey);
        // In "yes" mode the recipient row is shown and the title text is set later in onResume;
        // otherwise the formatted number becomes the title at once.
        if (newRecipientMode.equalsIgnoreCase("yes")) {
            recipientLayout.setVisibility(View.VISIBLE);
        } else {
            participantName.setText(AppUtils.formatNumber(ChatWindow.this,
                    recipient));
        }
        // Hides the delete bar, then deletes each selected id with its own writable handle closed
        // in finally, so one failed delete does not stop the rest. refreshMessages then builds a
        // new adapter, which also drops the selection because the selection lives in the adapter.
        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    deleteLayout.setVisibility(View.GONE);
                    // Reads the adapter's current list reference, which is replaced by a new list
                    // whenever the selection empties.
                    ArrayList<String> idList = adapter.selectedIds;
                    if (messageDatabase != null) {
                        for (String messageId : idList) {
                            SQLiteDatabase db = messageDatabase
                                    .getWritableDatabase();
                            try {
                                db.execSQL("DELETE FROM tbl_messages WHERE message_id=?",
                                        new Object[]{messageId});
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                db.close();
                            }
                        }
                    }
                    refreshMessages();
                }
            }
        });
    }

    // Activity life cycle Method
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears chatOpenForKey to "" before unbinding from the SIP service.
        if (preferences != null) {
            AppPreferences.putString(AppConfig.chatOpenForKey,
                    "");
        }
        // Disconnect from SipService
        unbindService(sipConnection);
    }

    // Activity life cycle Method
    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are created anew in every onResume, so unregistering them here keeps at
        // most one registration of each.
        unregisterReceiver(messageReceiver);
        unregisterReceiver(presenceReceiver);
    }

    // Activity life cycle Method
    @Override
    protected void onResume() {
        super.onResume();
        // Mark incoming messages as read and unsent outgoing messages as failed
        SQLiteDatabase db = messageDatabase.getWritableDatabase();
        // Each update has its own try, so a failure in the first still lets the second run; the
        // database is closed once in finally.
        try {
            try {
                ContentValues values = new ContentValues();
                // Every incoming row for this recipient gets status "192", whatever its current
                // status.
                values.put("message_status", "192");
                db.update("tbl_messages", values, "message_to_from=? AND message_direction=?",
                        new String[]{String.valueOf(recipient), String.valueOf(AppConfig.directionIncoming)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                ContentValues values = new ContentValues();
                // Outgoing rows still at "181" become "184", which createMessageView draws with
                // the resend icon and a resend handler. The direction is CALL_OUTGOING, the same
                // value stored when sending.
                values.put("message_status", "184");
                db.update("tbl_messages", values,
                        "message_to_from=? AND message_direction=? AND message_status=?",
                        new String[]{String.valueOf(recipient), String.valueOf(AppConfig.CALL_OUTGOING),
                                "181"});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            db.close();
        }
        // Set hint
        messageInput.setHint(AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_type_a_message)));
        // Labels are localized on every resume; new-recipient mode shows the recipient prompt and
        // a new-message title, otherwise the recipient row is hidden and the number is shown.
        if (newRecipientMode.equalsIgnoreCase("yes")) {
            recipientInput.setHint(AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_enter_receiver_number)));
            recipientLabel.setText(AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_recipient)));
            participantName.setText(AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_new_message)));
        } else {
            recipientLayout.setVisibility(View.GONE);
            participantName.setText(AppUtils.formatNumber(ChatWindow.this,
                    recipient));
        }
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // read message
                String sender = intent.getStringExtra("sender");
                // Matches by substring, so any sender string containing the recipient triggers a
                // reload, and an empty recipient matches every sender.
                if (sender.contains(recipient)) {
                    refreshMessages();
                }
            }
        };
        // Only broadcasts with the action "sip_im_broadcast" reach messageReceiver.
        IntentFilter intentFilter = new IntentFilter("sip_im_broadcast");
        registerReceiver(messageReceiver, intentFilter);

        presenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String from = intent.getAction();
                from = intent.getStringExtra("sender");
                // Same substring match as the message receiver; nothing in this class sets
                // remoteOnline back to false or changes the icon again.
                if (from.contains(recipient)) {
                    remoteOnline = true;
                    // Update seen status
                    presenceIcon.setImageResource(android.R.drawable.presence_online);
                }

            }
        };
        // The presence receiver listens for this literal action string.
        IntentFilter presenceFilter = new IntentFilter(
                "$#.-=-.#$");
        registerReceiver(presenceReceiver, presenceFilter);

        // Refresh UI
        refreshMessages();
    }

    private AppPreferences preferences;
    /**
     * Set to true only by presenceReceiver.
     */
    boolean remoteOnline = false;

    /**
     * <h1>The MessageAdapter class</h1>
     * <p>
     * It shows the messages of the chat
     *
     */
    public final class MessageAdapter extends BaseAdapter {

        /**
         * Holds the same list object passed in by refreshMessages; the constructor just stores the
         * reference.
         */
        ArrayList<Message2> messages;

        boolean selectionMode = false;
        /**
         * Selection state lives in each adapter instance, so every refreshMessages call starts
         * with no selection.
         */
        ArrayList<String> selectedIds = new ArrayList<String>();

        public MessageAdapter(ArrayList<Message2> messages) {
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows are built straight from the list in getView, and the position is the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every branch below inflates a new view, so convertView is never reused.
            return createRowView(messages.get(position), convertView);
        }

        // Separate layouts in message window
        private View createRowView(Message2 message,
                                   View convertView) {
            // A null message or a null type is drawn with empty_view.
            if (message == null || message.type == null) {
                try {
                    convertView = getLayoutInflater().inflate(R.layout.empty_view, null);
                    return convertView;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Only "d_sec" headers and "151" messages are drawn. Any other type returns
            // null.
            switch (message.type) {
                case "d_sec":
                    // This view pertains to a section header
                    return createSectionHeaderView(convertView, message);
                case "151":
                    // This view pertains to a text message
                    return createMessageView(convertView, message);

            }
            return null;
        }

        // Separate layouts in message window
        private View createSectionHeaderView(View convertView, Message2 message) {
            try {
                // A section header row shows the message body as its text.
                convertView = getLayoutInflater().inflate(R.layout.section_header, null);

                TextView sectionHeader = convertView
                        .findViewById(R.id.sectionHeader);
                sectionHeader.setText(message.body);
            } catch (Exception ex) {
            }
            return convertView;
        }

        // Separate layouts in message window
        private View createMessageView(View convertView, Message2 message) {
            try {
                // get text message bubble view
                LayoutInflater inflater = getLayoutInflater();
                // Messages sent from this screen are stored with direction "" + CALL_OUTGOING, so this
                // test picks the outgoing bubble for them.
                if (message.direction.equals(""
                        + AppConfig.CALL_OUTGOING)) {
                    // this message was sent by me so prepare the view
                    // accordingly (right chat bubble)
                    convertView = inflater.inflate(R.layout.chat_view_text_outgoing_bubble, null);
                } else {
                    // this message was sent to me so prepare the view
                    // accordingly (left chat bubble)
                    convertView = inflater.inflate(R.layout.chat_view_text_incoming_bubble, null);
                }

                final LinearLayout rowView = convertView.findViewById(R.id.row_view);
                // A long press starts selection only when none is active; later rows are added or
                // removed with plain clicks.
                rowView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        if (!selectionMode) {
                            selectionMode = true;
                            selectedIds.add(message.messageId);
                            rowView.setBackgroundColor(Color.parseColor("#33E0FF"));
                            deleteLayout.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });

                rowView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // Example: long-press A gives [A], click B gives [A, B], click A gives
                            // [B], and click B empties the list, which ends selection mode and
                            // hides the delete bar. Outside selection mode a click only resets the
                            // state.
                            if (selectionMode) {
                                if (selectedIds.size() > 0) {
                                    if (selectedIds.contains(message.messageId)) {
                                        selectedIds.remove(message.messageId);
                                        rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                        if (selectedIds.size() == 0) {
                                            selectionMode = false;
                                            // A new list replaces the old one, and the delete
                                            // handler reads whichever list is current when it is
                                            // clicked.
                                            selectedIds = new ArrayList<String>();
                                            deleteLayout.setVisibility(View.GONE);
                                        }
                                    } else {
                                        selectedIds.add(message.messageId);
                                        rowView.setBackgroundColor(Color.parseColor("#33E0FF"));
                                    }
                                } else {
                                    selectionMode = false;
                                    selectedIds = new ArrayList<String>();
                                    deleteLayout.setVisibility(View.GONE);
                                }
                            } else {
                                selectionMode = false;
                                selectedIds = new ArrayList<String>();
                                deleteLayout.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                });

                final TextView messageBody = convertView.findViewById(R.id.message_body);
                // Appending "" turns a null body into the text "null" instead of passing null.
                messageBody.setText(message.body + "");
                final TextView timeView = convertView.findViewById(R.id.time);
                timeView.setText(message.time);

                final ImageView statusImageView = convertView.findViewById(R.id.message_status);
                // Statuses "181", "182" and "184" each pick an icon; any other status leaves the
                // status image without a background.
                if (message.status
                        .equalsIgnoreCase("181")) {
                    statusImageView.setBackgroundResource(R.drawable.ic_sending_message);
                } else if (message.status
                        .equalsIgnoreCase("182")) {
                    statusImageView.setBackgroundResource(R.drawable.ic_send_message);
                } else if (message.status.equalsIgnoreCase("184")
                        ) {
                    statusImageView.setBackgroundResource(R.drawable.ic_resend_message);
                    // Resend needs network access. It stores this message's id under
                    // idsMessageKey, sends the same body to the current recipient, then saves
                    // status "181" and refreshes, so the row goes back to the sending icon.
                    statusImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View viewItem) {
                            try {
                                if (AppUtils.isNetworkAvailable(ChatWindow.this)) {
                                    AppPreferences.putString(
                                            AppConfig.idsMessageKey, "" + message.messageId);
                                    // Send the message using the Sip
                                    // Layer
                                    sipService.sendMessage(message.body, recipient, accountId);
                                    message.status = "181";
                                    messageDatabase.updateMessageStatus(message);
                                    refreshMessages();
                                } else {
                                    Toast.makeText(ChatWindow.this,""+AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_no_internet_connection)),Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                // Highlight selected rows
                if (selectedIds.contains(message.messageId)) {
                    rowView.setBackgroundColor(Color.parseColor("#33E0FF"));
                } else {
                    rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }

    // Connection to the SIP service
    static ISipService sipService;
    /**
     * The connection and the service are static, so they are shared by every ChatWindow instance.
     * onServiceConnected sets sipService and onServiceDisconnected sets it back to null.
     */
    static ServiceConnection sipConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            sipService = ISipService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            sipService = null;
        }

    };

    /**
     * Reloads the conversation and installs a new adapter, which resets the selection. It is
     * called from onResume, delete, the message receiver, send and resend, and needs
     * messageDatabase and messageList from onCreate.
     */
    public final void refreshMessages() {
        // Load all messages exchanged with the recipient
        messages = messageDatabase.getMessagesFromNumber(recipient);
        // Set the data to display
        adapter = new MessageAdapter(messages);
        messageList.setAdapter(adapter);
    }

    //handle onclick events
    @Override
    public void onClick(View view) {
        // Only backLayout and sendLayout use this listener; the delete bar and the rows have their
        // own handlers.
        switch (view.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.send_message:
                try {
                    if (AppUtils.isNetworkAvailable(ChatWindow.this)) {
                        // Get recipient number
                        String recipientNumber = "";
                        // Normalization examples: "+1 (555) 123" gives "+1555123"; "9876543210"
                        // (10 digits) gives "+919876543210"; "0876543210" loses its leading 0 and
                        // gives "+91876543210".
                        if (newRecipientMode.equalsIgnoreCase("yes")) {
                            recipientNumber = recipientInput.getText()
                                    .toString();
                            if (recipientNumber.startsWith("+")) {
                                // This number already has prefix
                                recipientNumber = "+"
                                        + recipientNumber.replaceAll(
                                        "[^0-9]", "").trim();
                            } else {
                                recipientNumber = recipientNumber.replaceAll(
                                        "[^0-9]", "").trim();
                                if (recipientNumber.length() == 10) {
                                    if (recipientNumber.startsWith("0")) {
                                        recipientNumber = recipientNumber.substring(1);
                                    }
                                    recipientNumber = "+91" + recipientNumber;
                                } else if (recipientNumber.length() > 10) {
                                    if (recipientNumber.startsWith("0")) {
                                        recipientNumber = recipientNumber.substring(1);
                                    } else if (recipientNumber.length() == 12 && recipientNumber.startsWith("91")) {
                                        recipientNumber = recipientNumber.substring(2);
                                    }
                                    recipientNumber = "+91" + recipientNumber;
                                }
                            }
                            // Check if not empty
                            if (recipientNumber.trim().length() == 0) {
                                recipientInput.setError(AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_recipient_not_empty)));
                                return;
                            }
                        }
                        // The recipient is checked before the body, so a missing recipient is
                        // reported first and nothing is sent.
                        String messageBody = messageInput.getText().toString()
                                .trim();
                        if (messageBody.length() == 0) {
                            messageInput.setError(AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_type_a_message)));
                            return;
                        }
                        // The recipient changes only after both checks pass; later sends go to
                        // this number without the input row.
                        if (newRecipientMode.equalsIgnoreCase("yes")) {
                            // Set recipient box
                            newRecipientMode = "no";
                            recipientLayout.setVisibility(View.GONE);

                            // Change recpient Number
                            recipient = recipientNumber.trim();

                            // Use any of the numbers for display
                            participantName.setText(AppUtils.formatNumber(
                                    ChatWindow.this, recipient));
                            AppPreferences.putString(
                                    AppConfig.chatOpenForKey, recipient);
                        }
                        // The current millisecond time becomes the id and is stored under
                        // idsMessageKey before the send call, matching what resend does with an
                        // existing id.
                        String messageId = System.currentTimeMillis() + "";
                        AppPreferences.putString(AppConfig.idsMessageKey, messageId);
                        // Send the message using the Sip
                        // Layer
                        sipService.sendMessage(messageBody, recipient,
                                accountId);

                        // Get date and time
                        Date rightNow = Calendar.getInstance().getTime();
                        // The date is stored as day, short month name and four-digit year; the
                        // time is 12-hour clock with an AM/PM marker in the default zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                        String date = sdf.format(rightNow);

                        Date currentTime = Calendar.getInstance(TimeZone
                                .getDefault()).getTime();
                        DateFormat df = new SimpleDateFormat("hh:mm a");
                        df.setTimeZone(TimeZone.getDefault());
                        String time = df.format(currentTime);
                        // Update local database
                        Message2 message = new Message2();
                        // These fields match what createMessageView reads: type "151" makes a
                        // bubble, the direction selects the outgoing layout, and status "181"
                        // shows the sending icon.
                        message.messageId = messageId;
                        message.direction = "" + AppConfig.CALL_OUTGOING;
                        message.toFrom = recipient + "";
                        message.type = "151";
                        message.body = messageBody + "";
                        message.date = date;
                        message.time = time;
                        message.status = "181";
                        // This runs only after sendMessage returns. If the send throws, the catch
                        // skips the insert and the typed text stays in the input.
                        messageDatabase.insertMessage(message);
                        messageInput.setText("");
                        refreshMessages();
                    } else {
                        // Without network access nothing is sent or stored; only a localized toast
                        // is shown.
                        Toast.makeText(ChatWindow.this,""+AppUtils.getLocalizedString(ChatWindow.this,getString(R.string.string_no_internet_connection)),Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }
}
