/*
 * Registers the Wi-Fi network the device is connected to with the server, or edits a stored
 * network, depending on the "is_add" intent extra. In add mode the SSID comes from the live Wi-Fi
 * connection. In edit mode the SSID and password come from DataStore.myNetwork, and the password
 * fields are prefilled. On click, the two password fields must match before a background task
 * posts ssid, password and a security type. A "success" status closes the screen; any other reply
 * shows the server's message or a connection-failure toast.
 */
package com.telvaro.sharedconnect.activities;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvaro.sharedconnect.R;
import com.telvaro.sharedconnect.helper.DataStore;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNetworkActivity extends AppCompatActivity {

    /**
     * Set once in onCreate and read later by whichever request task runs in doInBackground.
     */
    private String ssid;
    /**
     * Overwritten from passwordEdit on every button click before the task starts, so the request
     * sends what is typed rather than the edit-mode prefill.
     */
    private String password;
    private Context context;
    private EditText passwordEdit;
    private EditText confirmEdit;
    /**
     * True selects the add-mode setup and addNetwork; false selects edit mode, which reads
     * DataStore.myNetwork, and saveNetwork.
     */
    private Boolean isAdd = true; // or edit

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_network);
        context = this;
        Button addBtn = findViewById(R.id.add_btn);
        EditText ssidEdit = findViewById(R.id.ssid_edit);
        passwordEdit = findViewById(R.id.password_edit);
        confirmEdit = findViewById(R.id.confirm);
        Spinner typeSpinner = findViewById(R.id.type_spinner);
        // A missing extra defaults to add mode.
        isAdd = getIntent().getBooleanExtra("is_add", true);
        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                password = passwordEdit.getText().toString();
                String confirmPwd = confirmEdit.getText().toString();
                // A mismatch stops here with a toast and sends nothing; two empty fields count as
                // matching and pass.
                if(!password.equals(confirmPwd)) {
                    Toast.makeText(context, "Password does not match", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(isAdd)
                    addNetwork();
                else
                    saveNetwork();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if(isAdd) {
            ssid = getSSID();
        } else {
            // Edit mode requires the caller to have set DataStore.myNetwork before starting this
            // screen.
            ssid = DataStore.myNetwork.getSsid();
            password = DataStore.myNetwork.getPassword();
            passwordEdit.setText(password);
            confirmEdit.setText(password);
            TextView title = findViewById(R.id.title);
            title.setText("Edit Network");
            addBtn.setText("Save");
        }
        // The SSID is always read-only; it can only come from Wi-Fi or from the stored network.
        ssidEdit.setEnabled(false);
        // With Wi-Fi off, getSSID returns null, so the button is disabled; the early return below
        // then leaves the SSID field blank.
        addBtn.setEnabled(ssid != null && !ssid.isEmpty());
        if(ssid == null || ssid.isEmpty())
            return;
        ssidEdit.setText(ssid);
    }

    /**
     * Returns the SSID only when Wi-Fi is enabled and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR; otherwise returns null.
     */
    private String getSSID() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if(state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    String ssid = wifiInfo.getSSID();
                    // strip the surrounding quotes, where there are any
                    if (ssid.startsWith("\"") && ssid.endsWith("\""))
                        ssid = ssid.substring(1, ssid.length() - 1);
                    return ssid;
                }
            }
        }
        // Null means no usable connection; onCreate turns this into a disabled button.
        return null;
    }

    private void addNetwork() {
        // Shows a spinner on the UI thread, posts in the background, then handles the reply back
        // on the UI thread.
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
                // The spinner is dismissed before parsing, so it closes on every outcome,
                // including a JSONException.
                hud.dismiss();
                JSONObject jsonObject = Utils.getJsonFromStr(s);
                try {
                    // A null from Utils.getJsonFromStr is reported as a connection failure.
                    if (jsonObject != null) {
                        // A missing "status" or "message" key throws JSONException, which is only
                        // logged; the screen then stays open with no toast.
                        if(jsonObject.getString("status").equals("success")){
                            finish();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Can not connect internet", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                String URL = "https://app.example/api/save_network";
                // The user id falls back to 0 when "id" cannot be read from the stored user.
                JSONObject currentUser = Utils.getLoggedinUserObj(context);
                int userID = 0;
                try {
                    userID = currentUser.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HashMap<String, Object> postData = new HashMap<>();
                postData.put("user_id", String.valueOf(userID));
                postData.put("ssid", ssid);
                postData.put("password", password);
                postData.put("security_type", String.valueOf(3));

                return rh.sendPostRequest(URL, postData);
            }
        }.execute();
    }

    /**
     * Follows the same spinner and reply handling as addNetwork, but posts to edit_network and
     * identifies the network by id instead of the user.
     */
    private void saveNetwork() {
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
                hud.dismiss();
                JSONObject jsonObject = Utils.getJsonFromStr(s);
                try {
                    if (jsonObject != null) {
                        if(jsonObject.getString("status").equals("success")){
                            finish();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Can not connect internet!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                String URL = "https://app.example/api/edit_network";
                HashMap<String, Object> postData = new HashMap<>();
                // Reads DataStore.myNetwork at request time, the same object onCreate used to fill
                // the form.
                postData.put("network_id", DataStore.myNetwork.getId());
                postData.put("ssid", ssid);
                postData.put("password", password);
                // Sends the same fixed security_type as addNetwork, but as an int rather than a
                // string.
                postData.put("security_type", 3);

                return rh.sendPostRequest(URL, postData);
            }
        }.execute();
    }
}
