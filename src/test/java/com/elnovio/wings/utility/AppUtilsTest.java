/*
 * Checks the AppUtils helpers that turn stored call types, phone numbers and times into displayed
 * text, reading string resources and the phone-book rows of WingsDatabaseHelper under Robolectric.
 * The language preference is written before the labels are read, and AppConfig.languageCode must
 * follow it afterwards.
 */
package com.elnovio.wings.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elnovio.wings.R;
import com.elnovio.wings.WingsDatabaseHelper;
import com.elnovio.wings.constants.AppConfig;
import com.elnovio.wings.model.ContactRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Texts the call log, the conversation list and the chat header show. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Each stored call type gets its label (video types share the audio ones, 4 and 5 are unknown), in English and with Hindi chosen. */
    @Test
    public void callTypeLabelsForEveryStoredType() {
        String incoming = context.getString(R.string.string_audio_incoming_call);
        String outgoing = context.getString(R.string.string_audio_outgoing_call);
        String missed = context.getString(R.string.string_audio_missed_call);
        String unknown = context.getString(R.string.string_unknown);
        // Indexed by type - 1: types 1 to 3 are incoming, outgoing, missed; 4 and 5 unknown; 6, 7
        // and 8 are incoming, missed, outgoing in that order, so type 7 maps to missed, not
        // outgoing.
        String[] expected = {incoming, outgoing, missed, unknown, unknown, incoming, missed, outgoing};
        for (String language : new String[]{"en", "hn"}) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", language).commit();
            for (int type = 1; type <= 8; type++) {
                // The expected labels are fetched once through context, so both language rounds
                // expect the same strings.
                assertEquals(language + " type " + type, expected[type - 1], AppUtils.getCallTypeLabel(type, context));
            }
            // After the labels are read, AppConfig.languageCode must equal the language just
            // stored.
            assertEquals(language, AppConfig.languageCode);
        }
    }

    /** A number shows as the phone-book name when it has one (a name of digits doesn't count), else as "+" and digits; short numbers and blanks stay. */
    @Test
    public void numberShowsAsTheContactNameOrItsDigits() {
        WingsDatabaseHelper store = new WingsDatabaseHelper(context);
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, contact("1", "Asha Rao", "+919800000001"));
        // Contact 2's name is all digits, so its number must show as digits instead of that name.
        store.applyContactAction("tbl_contact", WingsDatabaseHelper.actionInsert, contact("2", "12345", "+919800000003"));

        // Spaces and a missing country code, as in 9800000001, must still match contact 1's stored
        // +919800000001.
        assertEquals("Asha Rao", AppUtils.formatNumber(context, "+91 98000 00001"));
        assertEquals("Asha Rao", AppUtils.formatNumber(context, "9800000001"));
        // No contact has this number, so spaces and brackets are stripped and the leading "+"
        // kept.
        assertEquals("+919800000009", AppUtils.formatNumber(context, "+91 (98000) 00009"));
        assertEquals("+919800000003", AppUtils.formatNumber(context, "+919800000003"));
        // A four-digit number and a single blank pass through unchanged.
        assertEquals("1002", AppUtils.formatNumber(context, "1002"));
        assertEquals(" ", AppUtils.formatNumber(context, " "));
    }

    /** A call at 02:07 and one at 14:07 the same day show different times, in the call list and in a call's detail. */
    @Test
    public void morningAndAfternoonTimesDiffer() {
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 2, 7, 0);
        long morning = time.getTimeInMillis();
        // Only the hour differs between the two instants, 2 against 14, so each formatted pair
        // must differ.
        time.set(Calendar.HOUR_OF_DAY, 14);
        long afternoon = time.getTimeInMillis();
        assertNotEquals(AppUtils.formatDateTime(morning), AppUtils.formatDateTime(afternoon));
        assertNotEquals(AppUtils.formatTime(morning), AppUtils.formatTime(afternoon));
    }

    private static ContactRecord contact(String id, String name, String number) {
        ContactRecord record = new ContactRecord();
        record.contactId = id;
        record.displayName = name;
        record.phoneNumbers = new ArrayList<String>(Arrays.asList(number));
        return record;
    }
}
