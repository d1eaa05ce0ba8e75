/*
 * Buys the single product through Billing and, only when Billing.purchase returns true, reports
 * the purchase to the server for the saved user. On "success" the reply's user object overwrites
 * the saved one in shared preferences and the screen closes, so later getLoggedinUserObj calls see
 * the updated user. A failure status toasts the server's message, an empty or non-JSON reply
 * toasts a connection error, and a refused purchase toasts without any request.
 */
package com.telvaro.sharedconnect.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.telvaro.sharedconnect.R;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import billing.Billing;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity {
    private static final String PRODUCT_ID = "10_networks";
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        context = this;

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Billing.purchase is called on the main thread, and its answer decides at once
                // whether the server is told.
                if (Billing.purchase(PRODUCT_ID))
                    purchase();
                else
                    Toast.makeText(context, "The purchase was not completed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void purchase() {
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
                // The spinner is dismissed before the reply is read, so it goes away on every path
                // that reaches onPostExecute.
                hud.dismiss();
                JSONObject jsonObject = Utils.getJsonFromStr(s);
                if (jsonObject == null) {
                    Toast.makeText(context, "Can not connect internet", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    if (jsonObject.getString("status").equals("success")) {
                        // A success reply without "user" throws before the save, so nothing is
                        // stored and the screen stays open; the exception is only printed.
                        Utils.saveLoggedinUser(context, jsonObject.getJSONObject("user"));
                        finish();
                    } else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                // The body carries only user_id; the product is not named in it.
                String URL = "https://app.example/api/purchase";
                HashMap<String, Object> postData = new HashMap<>();
                try {
                    postData.put("user_id", Utils.getLoggedinUserObj(context).getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return rh.sendPostRequest(URL, postData);
            }
        }.execute();
    }
}
