/*
 * Shares a network, identified by the "network_id" extra, with contacts by phone number through a
 * server request. The contact field autocompletes and holds a comma-separated list of names or
 * numbers. Picking a suggestion replaces the last, partially typed entry. On share,
 * validateInputAndInvite turns each entry into a country code and national number and collects
 * them in phoneNumbers. If at least one entry parses, inviteFriends posts them with the SMS text,
 * and a "success" reply closes the screen.
 */
package com.telvaro.sharedconnect.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.telvaro.sharedconnect.R;
import com.telvaro.sharedconnect.adapter.ContactAutoCompleteAdapter;
import com.telvaro.sharedconnect.helper.DelayAutoCompleteTextView;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;
import com.github.tamir7.contacts.Contact;
import com.google.i18n.phonenumbers.Phonenumber;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends AppCompatActivity {

    private Context context;
    private DelayAutoCompleteTextView contactView;
    /**
     * Rebuilt from the contact text on every share click and read by the background task.
     */
    private List<JSONObject> phoneNumbers;
    private EditText smsMessageEdit;
    /**
     * Captured from the edit text on the UI thread before the task starts, because views must not
     * be read from doInBackground.
     */
    private String message = "";
    private int networkID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        context = this;
        // A missing extra gives network id 0, which is sent as is.
        networkID = getIntent().getIntExtra("network_id", 0);
        phoneNumbers = new ArrayList<>();
        smsMessageEdit = findViewById(R.id.editText3);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateInputAndInvite();
            }
        });
        contactView = findViewById(R.id.contact_view);
        // Suggestions start after two typed characters.
        contactView.setThreshold(2);
        contactView.setAdapter(new ContactAutoCompleteAdapter(this)); // 'this' is Activity instance
        contactView.setLoadingIndicator(findViewById(R.id.pb_loading_indicator));

        // replace the last, partially typed entry with the selected contact
        contactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Contact selected = (Contact) adapterView.getItemAtPosition(i);
                String orgStr = contactView.txt;
                String newStr = selected.getDisplayName() + ", ";
                // For example, the text "Ann, Bob, Ca" splits into "Ann", " Bob", " Ca", and
                // picking Carl yields "Ann,  Bob, Carl, " (the split pieces keep their leading
                // spaces); with a single piece such as "Ca" the result is just "Carl, ".
                String[] arr = orgStr.split(",");
                if(arr.length > 1){
                    newStr = arr[0] + ", ";
                    for(int j = 1; j < arr.length - 1; j ++){
                        newStr += arr[j] + ", ";
                    }
                    newStr += selected.getDisplayName() + ", ";
                }
                contactView.setText(newStr);
                // Moves the cursor to the end so the next entry is typed after the comma.
                contactView.setSelection(contactView.getText().length());
            }
        });
    }

    private void validateInputAndInvite() {
        // Cleared first so that repeated share taps do not send duplicate entries.
        phoneNumbers.clear();
        String[] arr = contactView.txt.split(",");
        for(String item: arr) {
            // Skips pieces that are empty or a single space, such as the one after a trailing ",
            // ".
            if(item.isEmpty() || item.equals(" "))
                continue;
            String number = Utils.fetchPhoneNumber(item);
            // When no number is found for the entry, the raw entry text itself is parsed, so typed
            // numbers also work.
            if(number.isEmpty()) {
                number = item;
            }
            Phonenumber.PhoneNumber pn = Utils.getPhoneNumberFrom(number);
            // Entries that getPhoneNumberFrom returns null for are dropped without notice;
            // friend_name keeps the entry text as typed, leading space included.
            if(pn != null) {
                int dialingCode = pn.getCountryCode();
                String nationalNumber = String.valueOf(pn.getNationalNumber());
                JSONObject obj = new JSONObject();
                try {
                    obj.put("phone_number", nationalNumber);
                    obj.put("friend_name", item);
                    obj.put("country_code", dialingCode);
                    phoneNumbers.add(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The request is sent only when at least one entry parsed; otherwise the user sees an
        // alert and nothing is sent.
        if(phoneNumbers.size() > 0) {
            inviteFriends();
        } else {
            Utils.showSimpleAlertWith(this, "Invalid phone number", "Didn't find valid phone number");
        }
    }

    private void inviteFriends() {
        message = smsMessageEdit.getText().toString();
        new AsyncTask<String, Void, String>() {
            private KProgressHUD hud;
            private RequestHandler rh = new RequestHandler();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hud = KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The spinner is dismissed first, so it closes on every outcome.
                hud.dismiss();
                JSONObject jsonObject = Utils.getJsonFromStr(s);
                if (jsonObject == null) {
                    Toast.makeText(context, "Can not connect internet", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Both branches show the server's message, but only "success" closes the
                    // screen; a missing key is only logged.
                    if (jsonObject.getString("status").equals("success")){
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                String URL = "https://app.example/api/share_network";
                JSONObject currentUser = Utils.getLoggedinUserObj(context);
                int userID = 0;
                // If no logged-in user is stored, user_id is sent as 0.
                if(currentUser != null) {
                    try {
                        userID = currentUser.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                HashMap<String, Object> postData = new HashMap<>();
                postData.put("user_id", String.valueOf(userID));
                postData.put("network_id", String.valueOf(networkID));
                postData.put("message", message);
                // Sent as one JSON array string of objects holding phone_number, friend_name and
                // country_code.
                postData.put("friends", new JSONArray(phoneNumbers).toString());
                return rh.sendPostRequest(URL, postData);
            }
        }.execute();
    }
}
