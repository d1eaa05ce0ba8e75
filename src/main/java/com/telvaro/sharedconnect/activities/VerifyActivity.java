/*
 * Collects the SMS verification code for a phone number passed in through Intent extras and
 * exchanges it with the server for a logged-in user. onCreate reads the phone_number and phone_id
 * extras, shows the number in the prompt, wires the cancel, verify and resend buttons, and asks
 * OneSignal for the push player id, which arrives later through a callback. Verifying needs that
 * id and a six-character code. It posts them with the phone data on a background task and, on a
 * success status, stores the returned user and restarts the app at MainActivity with a cleared
 * back stack. Resending posts only the phone id and handles the reply the same way.
 */
package com.telvaro.sharedconnect.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvaro.sharedconnect.R;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity {
    private EditText codeEdit;
    private Context context;
    private String phoneID;
    private String phoneNumber;
    /**
     * Starts as an empty string rather than null so sendVerificationCode can call isEmpty before
     * the OneSignal callback has run.
     */
    private String playerID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        context = this;
        codeEdit = findViewById(R.id.ed_verify_code);

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        phoneID = intent.getStringExtra("phone_id");
        // The %s placeholder takes the raw phone_number extra, so a missing extra is formatted as
        // the text null.
        String message = "A text message with a verification code has been sent to %s. Enter code here.";
        message = String.format(message, phoneNumber);
        TextView txtMessage = findViewById(R.id.textView2);
        txtMessage.setText(message);

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        findViewById(R.id.resend_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reSendVerificationCode();
            }
        });

        // The callback can fire after onCreate has returned, and verification is refused until it
        // sets playerID.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String registrationId) {
                // The player id is kept only when a registration id comes with it, so a callback
                // without one leaves playerID empty and the verify button keeps showing the
                // connection toast.
                if (registrationId != null) {
                    Log.d("debug", "userId:" + playerId);
                    playerID = playerId;
                }
            }
        });

    }

    private void sendVerificationCode() {
        // The push id is checked first because the verify request sends it as player_id; the code
        // field is only read once this check passes.
        if (playerID.isEmpty()) {
            Toast.makeText(context, "Please check your internet connection and restart the application!", Toast.LENGTH_SHORT).show();
        } else {
            // Declared final so the anonymous task below can capture it for doInBackground.
            final String code = codeEdit.getText().toString();
            // Only the length is checked: "12345" and "1234567" are rejected here, while any six
            // characters, digits or not, go to the server.
            if (code.length() != 6) {
                Toast.makeText(context, "Invalid code", Toast.LENGTH_SHORT).show();
            } else {
                // onPreExecute and onPostExecute run on the UI thread around doInBackground, so
                // the spinner and toasts are handled there while the POST runs on a worker thread.
                new AsyncTask<String, Void, String>() {
                    KProgressHUD hud;
                    // Each button press builds a new task with its own RequestHandler, so repeated
                    // taps send separate requests.
                    RequestHandler rh = new RequestHandler();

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
                        // The spinner is dismissed before any parsing so it closes on every
                        // outcome, including the early return and the JSON error path.
                        hud.dismiss();
                        JSONObject verifyResult = Utils.getJsonFromStr(s);
                        // A null result from Utils.getJsonFromStr is reported as a connection
                        // failure, and nothing else happens.
                        if (verifyResult == null) {
                            Toast.makeText(context, "Can not connect internet", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // getString throws if status is missing; the catch below only logs the
                            // exception, so the user sees no message in that case.
                            String status = verifyResult.getString("status");
                            if (status.equals("success")) {
                                JSONObject user = verifyResult.getJSONObject("user");
                                Utils.saveLoggedinUser(context, user);

                                // finish plus NEW_TASK and CLEAR_TASK replaces the whole task with
                                // MainActivity, so Back cannot return to this screen or to what
                                // came before it.
                                finish();
                                Intent intent = new Intent(VerifyActivity.this,
                                        MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                // Any status other than success shows the server's message text; a
                                // reply without a message field falls into the catch instead.
                                Toast.makeText(context, verifyResult.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected String doInBackground(String... strings) {
                        String URL = "https://wifi-app.example/api/verify";
                        HashMap<String, Object> postParams = new HashMap<>();
                        postParams.put("phone_id", phoneID);
                        postParams.put("phone_number", phoneNumber);
                        postParams.put("code", code);
                        postParams.put("player_id", playerID);
                        postParams.put("country_code", Utils.getCountryCode());

                        return rh.sendPostRequest(URL, postParams);
                    }
                }.execute();
            }
        }
    }

    private void reSendVerificationCode() {
        // Resending works on its own and does not look at playerID or the code field.
        new AsyncTask<String, Void, String>() {
            KProgressHUD hud;
            RequestHandler rh = new RequestHandler();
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
                JSONObject verifyResult = Utils.getJsonFromStr(s);
                if (verifyResult == null) {
                    Toast.makeText(context, "Can not connect internet", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    String status = verifyResult.getString("status");
                    // The reply is handled exactly as in sendVerificationCode: a success status
                    // that carries a user object logs that user in and opens MainActivity.
                    if (status.equals("success")) {
                        JSONObject user = verifyResult.getJSONObject("user");
                        Utils.saveLoggedinUser(context, user);
                        finish();
                        Intent intent = new Intent(VerifyActivity.this,
                                MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Toast.makeText(context, verifyResult.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected String doInBackground(String... strings) {
                String URL = "https://wifi-app.example/api/resend_sms";
                HashMap<String, Object> postParams = new HashMap<>();
                // Only the phone id is posted to the resend endpoint.
                postParams.put("phone_id", phoneID);

                return rh.sendPostRequest(URL, postParams);
            }
        }.execute();
    }
}
