/*
 * Robolectric tests of the network list, the add and edit screen, connecting to a friend's network
 * and unlocking one by purchase. Each test signs users in, seeds their networks, opens the list
 * and compares its rows as flattened text. Row positions follow a fixed layout: 0 is the own
 * header, 1 the own network or add row, 2 the friends header, 3 the free-count row, and 4 onward
 * the friends' networks. Wi-Fi behaviour comes from the shadow of the shared WifiManager, and
 * paying from the static flag in Billing.
 */
package com.telvaro.sharedconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaro.sharedconnect.activities.AddNetworkActivity;
import com.telvaro.sharedconnect.activities.MainActivity;
import com.telvaro.sharedconnect.activities.PurchaseActivity;
import com.telvaro.sharedconnect.helper.DataStore;
import com.telvaro.sharedconnect.helper.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import billing.Billing;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class NetworkTest extends AppTest {
    /**
     * Header text of the friends' section, expected at row 2 in two tests.
     */
    private static final String FRIENDS = "My Friends' Networks";
    /**
     * Its shadow lets tests fake the connected network or a failing addNetwork, and connecting
     * writes configured networks into it.
     */
    private final WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);

    /**
     * Joins each row's texts, trimmed, with newlines turned into " | ", so a row reading
     * "2015550110\nCafe\n(Connect)" becomes "2015550110 | Cafe | (Connect)".
     */
    private static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) main.findViewById(R.id.list)).getCount(); i++)
            rows.add(texts(row(main, i)).trim().replace("\n", " | "));
        return rows;
    }

    /**
     * Clicks row i as the ListView would, with id 0, and returns the intent that click started, or
     * null if none.
     */
    private static Intent tapRow(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(row(main, i), i, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theListShowsMyNetworkAndMyFriendsNetworks() throws Exception {
        addNetworks(signIn("2015550110"), "2015550111", "Cafe");
        addNetworks(signIn("2015550111"), null, "Home");
        // The second user's list holds their own Home network, then three free networks left with
        // no downloads, then the first user's Cafe under that user's number.
        assertEquals(List.of("My Networks", "Home | (Share)", FRIENDS,
                "Free Networks Remaining: 3. | 10 additional networks: $4.95", "2015550110 | Cafe | (Connect)"), rows(openList()));
    }

    @Test
    public void addSavesTheConnectedWifiWhenThePasswordsMatch() throws Exception {
        signIn("2015550112");
        // With no connected Wi-Fi, the add row still opens the add screen, but its button is
        // disabled.
        assertFalse(start(tapRow(openList(), 1)).findViewById(R.id.add_btn).isEnabled()); // no Wi-Fi connected
        // A COMPLETED supplicant state with an SSID is what makes Attic count as the connected
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Attic");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // Opened again after the connection is set, so the add row and screen pick it up.
        MainActivity main = openList();
        assertEquals("Add my network", rows(main).get(1));
        AddNetworkActivity add = start(tapRow(main, 1));
        assertEquals("Attic", ((TextView) add.findViewById(R.id.ssid_edit)).getText().toString());
        type(add, R.id.password_edit, "secret");
        // One extra character in the confirmation triggers the mismatch toast and keeps the screen
        // open.
        type(add, R.id.confirm, "secret!");
        click(add, R.id.add_btn);
        assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());
        type(add, R.id.confirm, "secret");
        click(add, R.id.add_btn);
        assertTrue(add.isFinishing());
        List<String> rows = rows(openList());
        assertEquals("Attic | (Share)", rows.get(1));
        assertEquals(FRIENDS, rows.get(2));
    }

    @Test
    public void editSavesTheNewPassword() throws Exception {
        addNetworks(signIn("2015550113"), null, "Office");
        AddNetworkActivity edit = start(tapRow(openList(), 1));
        // The edit screen is prefilled with the stored password.
        assertEquals("Office-key", ((TextView) edit.findViewById(R.id.password_edit)).getText().toString());
        type(edit, R.id.password_edit, "changed");
        type(edit, R.id.confirm, "changed");
        click(edit, R.id.add_btn);
        assertTrue(edit.isFinishing());
        // Tapping the row of a fresh list makes DataStore.myNetwork reflect the saved edit before
        // it is read.
        tapRow(openList(), 1);
        assertEquals("changed", DataStore.myNetwork.getPassword());
    }

    @Test
    public void connectAddsTheNetworkAndCountsTheDownload() throws Exception {
        addNetworks(signIn("2015550114"), "2015550115", "Library");
        signIn("2015550115");
        MainActivity main = openList();
        // Row 4 is the first friend network, Library.
        click(row(main, 4).findViewById(R.id.unlock_btn));
        // The SSID is stored in quotes, as WifiConfiguration expects.
        assertEquals("\"Library\"", wifi.getConfiguredNetworks().get(0).SSID);
        // Advancing the main looper ten seconds lets the delayed follow-up work run before the
        // count and row are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, Utils.getLoggedinUserObj(main).getInt("download_count"));
        assertEquals("2015550114 | Library | (Added)", rows(main).get(4));
    }

    @Test
    public void connectOutOfRangeSaysSoAndCountsNothing() throws Exception {
        addNetworks(signIn("2015550116"), "2015550117", "Garden");
        signIn("2015550117");
        // Makes addNetwork fail, which the app reports as being out of range without counting a
        // download.
        shadowOf(wifi).setAddNetworkFailure();
        MainActivity main = openList();
        click(row(main, 4).findViewById(R.id.unlock_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("You need to be in close proximity to this network in order to connect.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Utils.getLoggedinUserObj(main).getInt("download_count"));
    }

    @Test
    public void aLockedNetworkUnlocksOnlyWhenPaid() throws Exception {
        addNetworks(signIn("2015550118"), "2015550119", "N1", "N2", "N3", "N4");
        JSONObject user = signIn("2015550119");
        // Each pass refetches the list and downloads the id-th friend network, so N1 to N3 are
        // used on the server.
        for (int id = 0; id < 3; id++)
            post("https://wifi-app.example/api/download_file", "user_id", user.getInt("id"), "id",
                    post("https://app.example/api/get_networks", "user_id", user.getInt("id"))
                            .getJSONArray("friend_networks").getJSONObject(id).getInt("id"));
        // The local user gets the same count, so 3 free minus 3 used shows 0 remaining.
        user.put("download_count", 3);
        Utils.saveLoggedinUser(RuntimeEnvironment.getApplication(), user);
        MainActivity main = openList();
        assertEquals("Free Networks Remaining: 0. | 10 additional networks: $4.95", rows(main).get(3));
        // N4 sits at row 4 + 3 = 7 and is locked once the free networks are used.
        assertEquals("2015550118 | N4 | (Unlock > )", rows(main).get(7));
        click(row(main, 7).findViewById(R.id.unlock_btn));
        PurchaseActivity purchase = next();
        click(purchase, R.id.buy_btn);
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isFinishing());
        // An unpaid purchase leaves the limit at 3.
        assertEquals(3, Utils.getLoggedinUserObj(main).getInt("max"));
        Billing.setPaid(true);
        click(purchase, R.id.buy_btn);
        assertTrue(purchase.isFinishing());
        // A paid purchase raises the limit by ten, 3 + 10 = 13, matching the offer text.
        assertEquals(13, Utils.getLoggedinUserObj(main).getInt("max"));
        assertEquals("2015550118 | N4 | (Connect)", rows(openList()).get(7));
    }
}
