/*
 * Drives the invite screen through three cases: suggestions while part of a name is typed, sharing
 * with a picked contact and a typed number, and refusing input with no valid number. A content
 * provider registered under the contacts authority answers with three fixed contacts. Each test
 * signs in its own number, so its networks and texts stay apart from those of the other tests.
 */
package com.telvaro.sharedconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import com.telvaro.sharedconnect.activities.InviteActivity;
import com.telvaro.sharedconnect.helper.DelayAutoCompleteTextView;
import com.github.tamir7.contacts.Contact;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

public class InviteTest extends AppTest {

    // the phone's contacts, as Android's contacts provider answers
    public static class FakeContacts extends ContentProvider {
        private static final String[][] CONTACTS = {{"Ann Lee", "+1 201-555-0122"}, {"Bob Stone", "(201) 555-0124"}, {"Cy Wu", "2015550125"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query, whatever its uri, selection or sort, gets all three contacts, with
            // columns in the order asked for; columns other than name and number are null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] contact : CONTACTS) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = projection[i].equals(Phone.NUMBER) ? contact[1] : projection[i].equals(Phone.DISPLAY_NAME) ? contact[0] : null;
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void addContacts() {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    // Share on my network's row
    private static InviteActivity openInvite(String number) throws Exception {
        // Signs in, saves one network named "Share" plus the number without sharing it, and opens
        // the list.
        addNetworks(signIn(number), null, "Share" + number);
        // Clicks Share on the row at position 1, then opens whichever activity that click started.
        click(row(openList(), 1).findViewById(R.id.share_btn));
        return next();
    }

    @Test
    public void typingPartOfANameSuggestsContactsAndAPickReplacesIt() throws Exception {
        InviteActivity invite = openInvite("2015550120");
        DelayAutoCompleteTextView field = invite.findViewById(R.id.contact_view);
        View loading = invite.findViewById(R.id.pb_loading_indicator);
        field.requestFocus();
        field.setText("Ann Lee, Bo");
        // The indicator shows as soon as the request is queued, before the delay has passed.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Advancing the looper by the 750 ms delay fires the queued filtering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        // Filtering runs on a worker thread, so the test waits for onFilterComplete to hide the
        // indicator: at most 100 rounds of 50 ms, about 5 s.
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        // Only the entry after the last comma, "Bo", is searched, so Bob Stone is the one match.
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("Bob Stone", ((Contact) field.getAdapter().getItem(0)).getDisplayName());
        field.showDropDown(); // Robolectric's window has no focus, which the drop-down waits for
        idle();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        // The pick swaps "Bo" for the full name and adds a separator, keeping the earlier entry.
        assertEquals("Ann Lee, Bob Stone, ", field.getText().toString());
    }

    @Test
    public void shareSendsThePickedAndTypedNumbers() throws Exception {
        InviteActivity invite = openInvite("2015550121");
        type(invite, R.id.contact_view, "Ann Lee, 2015550123, ");
        type(invite, R.id.editText3, "Join my wifi");
        click(invite, R.id.share_btn);
        // The two recipients are the contact Ann Lee and the typed number.
        assertEquals("Network shared with 2 friends", ShadowToast.getTextOfLatestToast());
        assertTrue(invite.isFinishing());
        // Ann Lee's stored "+1 201-555-0122" arrives as code 1 and national number 2015550122,
        // followed by the message.
        assertTrue(outbox().contains("1 2015550122 Join my wifi"));
        // Signing in as the typed number shows the network among its friend_networks, sent under
        // the sharer's number.
        JSONObject shared = post("https://app.example/api/get_networks", "user_id", signIn("2015550123").getInt("id"))
                .getJSONArray("friend_networks").getJSONObject(0);
        assertEquals("Share2015550121", shared.getString("ssid"));
        assertEquals("2015550121", shared.getString("sender_name"));
    }

    @Test
    public void noValidNumberAlertsWithoutRequest() throws Exception {
        InviteActivity invite = openInvite("2015550126");
        int texts = outbox().size();
        // "Nobody" matches no contact, and "555" is not a valid number.
        type(invite, R.id.contact_view, "Nobody, 555");
        click(invite, R.id.share_btn);
        assertEquals("Invalid phone number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(texts, outbox().size());
        assertFalse(invite.isFinishing());
    }
}
