/*
 * Base of the screen tests under Robolectric. Screen helpers start activities from intents, type,
 * click and drain the main looper so task results arrive before assertions. Server helpers use the
 * app's own RequestHandler to sign a number in, seed networks and fetch lists without going
 * through screens. Sent texts are read back from a file, one per line: country code, number, then
 * text.
 */
package com.telvaro.sharedconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvaro.sharedconnect.activities.MainActivity;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import billing.Billing;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Drives the app as a user does, against stubs/server.py
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    // the app's tasks run on the main thread, one after the other; the store answers unpaid
    @Before
    public void setUp() {
        // With the inline executor, doInBackground runs inside execute; onPostExecute is still
        // posted to the main looper and needs idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Billing.setPaid(false);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // The class comes from the intent's component, so a null intent, which next() passes when
        // nothing was started, fails here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through creation to a resumed, visible state, so
        // MainActivity's fetch in onResume has run by the time idle() delivers its result.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T next() throws Exception {
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    // what a screen shows: texts, [hints of empty fields], (buttons)
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof ViewGroup) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            return all.toString();
        }
        if (!(view instanceof TextView))
            return "";
        TextView tv = (TextView) view;
        if (tv instanceof EditText && tv.length() == 0)
            return "[" + tv.getHint() + "]\n";
        // Buttons are TextViews, so a clickable "Share" prints as "(Share)" while other text
        // prints as is; a hidden view adds nothing, and neither do its children.
        return (tv.isClickable() ? "(" + tv.getText() + ")" : tv.getText()) + "\n";
    }

    public static List<String> outbox() throws Exception {
        return Files.readAllLines(Paths.get("target/outbox.txt"));
    }

    // the code last texted to a US phone
    public static String code(String number) throws Exception {
        String code = null;
        // Keeps the last matching line, so a resent code wins, and returns null when the number
        // never got one; the code is the line's last six characters.
        for (String line : outbox())
            if (line.startsWith("1 " + number + " "))
                code = line.substring(line.length() - 6);
        return code;
    }

    public static JSONObject post(String url, Object... fields) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // Fields come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2)
            params.put((String) fields[i], fields[i + 1]);
        // A failed request returns "", which JSONObject rejects, so the test fails at this point.
        return new JSONObject(new RequestHandler().sendPostRequest(url, params));
    }

    // a user of the stand-in, saved as the app's signed-in user
    public static JSONObject signIn(String number) throws Exception {
        String phoneId = post("https://wifi-app.example/api/send_sms", "phone_number", number, "country_code", 1).getString("phone_id");
        JSONObject user = post("https://wifi-app.example/api/verify", "phone_id", phoneId, "code", code(number)).getJSONObject("user");
        // Saving the user where Utils reads it makes MainActivity open the list instead of the
        // login screen.
        Utils.saveLoggedinUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    public static MainActivity openList() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static View row(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.list);
        // Builds a fresh row view from the adapter rather than reading the list's children, so it
        // does not depend on layout.
        return list.getAdapter().getView(i, null, list);
    }

    // networks of a user of the stand-in, shared with a phone when one is given
    public static void addNetworks(JSONObject user, String friend, String... ssids) throws Exception {
        for (String ssid : ssids) {
            post("https://app.example/api/save_network", "user_id", user.getInt("id"), "ssid", ssid, "password", ssid + "-key",
                    "security_type", 3);
            JSONObject all = post("https://app.example/api/get_networks", "user_id", user.getInt("id"));
            // The last entry of my_networks is taken as the network just saved.
            int id = all.getJSONArray("my_networks").getJSONObject(all.getJSONArray("my_networks").length() - 1).getInt("id");
            // With a friend given, the network is shared with that one US number and an empty
            // message.
            if (friend != null)
                post("https://app.example/api/share_network", "user_id", user.getInt("id"), "network_id", id, "message", "",
                        "friends", "[{\"phone_number\":\"" + friend + "\",\"country_code\":1}]");
        }
    }
}
