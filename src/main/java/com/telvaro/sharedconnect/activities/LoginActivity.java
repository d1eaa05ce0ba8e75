/*
 * Collects a phone number, checks it with libphonenumber against the device's region and posts it
 * to the SMS endpoint on a background task. A spinner covers the request. A "success" reply opens
 * VerifyActivity with the number and the server's phone_id, any other status toasts the server's
 * message, and an empty or non-JSON reply toasts a connection error. Cancel just closes the
 * screen.
 */
package com.telvaro.sharedconnect.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telvaro.sharedconnect.R;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;
import com.google.i18n.phonenumbers.Phonenumber;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private Context context;
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        phoneEdit = findViewById(R.id.phone_edit);

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPhoneNumber();
            }
        });
    }

    private void sendPhoneNumber() {
        // Invalid input stops here with an alert and no request: with a US region, "555" fails
        // validation while "(201) 555-0124" passes.
        Phonenumber.PhoneNumber pn = Utils.getPhoneNumberFrom(phoneEdit.getText().toString());
        if (pn == null) {
            Utils.showSimpleAlertWith(context, "Invalid phone number", "Please enter a valid phone number");
            return;
        }
        // Only the national part is kept, so "+1 201-555-0122" becomes "2015550122"; the dialing
        // code is sent separately from Utils.getCountryCode. The variable is final so the
        // anonymous task can read it.
        final String phoneNumber = String.valueOf(pn.getNationalNumber());
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker;
        // execute is given no arguments, so the strings parameter stays empty.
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
                // A failed request comes back as "", which getJsonFromStr turns into null.
                JSONObject jsonObject = Utils.getJsonFromStr(s);
                if (jsonObject == null) {
                    Toast.makeText(context, "Can not connect internet", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // A reply missing "status", or missing "phone_id" on success, throws here; the
                    // catch only prints it, so the user sees no message and no screen opens.
                    if (jsonObject.getString("status").equals("success")) {
                        Intent intent = new Intent(context, VerifyActivity.class);
                        intent.putExtra("phone_number", phoneNumber);
                        intent.putExtra("phone_id", jsonObject.getString("phone_id"));
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                String URL = "https://wifi-app.example/api/send_sms";
                HashMap<String, Object> postParams = new HashMap<>();
                postParams.put("phone_number", phoneNumber);
                postParams.put("country_code", Utils.getCountryCode());
                return rh.sendPostRequest(URL, postParams);
            }
        }.execute();
    }
}
