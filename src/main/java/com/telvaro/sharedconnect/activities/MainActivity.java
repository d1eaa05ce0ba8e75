/*
 * Home screen listing the signed-in user's own networks and the networks friends shared with them.
 * Without a saved user, onCreate starts LoginActivity and finishes before any layout is set,
 * leaving listView null, and onResume uses that null to skip loading. Each resume posts the user's
 * id to get_networks, turns the two returned arrays into MyNetwork and FriendNetwork objects with
 * Gson and installs a new NetworkAdapter built from them. Tapping an own network hands it over
 * through DataStore.myNetwork and opens AddNetworkActivity for editing, the add row opens it for
 * adding, and other rows do nothing.
 */
package com.telvaro.sharedconnect.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvaro.sharedconnect.R;
import com.telvaro.sharedconnect.adapter.ITEM_TYPE;
import com.telvaro.sharedconnect.adapter.NetworkAdapter;
import com.telvaro.sharedconnect.helper.DataStore;
import com.telvaro.sharedconnect.helper.RequestHandler;
import com.telvaro.sharedconnect.helper.Utils;
import com.telvaro.sharedconnect.model.FriendNetwork;
import com.telvaro.sharedconnect.model.MyNetwork;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private Context context;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (Utils.getLoggedinUserObj(context) == null) {
            startActivity(new Intent(context, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                NetworkAdapter adapter = (NetworkAdapter) adapterView.getAdapter();
                // Only two row kinds act: an own network is stored in DataStore before the editor
                // opens, the add row opens it empty, and every other kind returns.
                ITEM_TYPE rowType = adapter.getItemType(i);
                if (rowType == ITEM_TYPE.MYNETWORK_ITEM)
                    DataStore.myNetwork = (MyNetwork) adapter.getItem(i);
                else if (rowType != ITEM_TYPE.MYNETWORK_ADD_ITEM)
                    return;
                Intent intent = new Intent(context, AddNetworkActivity.class);
                // is_add is true only for the add row; a network being edited travels through
                // DataStore, not through the intent.
                intent.putExtra("is_add", rowType == ITEM_TYPE.MYNETWORK_ADD_ITEM);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again each time the screen returns to the front, so changes made
        // in AddNetworkActivity show once it closes.
        if (listView != null)
            getNetworks();
    }

    public void getNetworks() {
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
                if (jsonObject == null) {
                    Toast.makeText(context, "Can not connect internet", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    if (jsonObject.getString("status").equals("success")) {
                        Gson gson = new Gson();
                        // A missing array throws JSONException, which is only printed, so the
                        // previous adapter stays; an empty array gives no rows of that kind.
                        MyNetwork[] myNetworks = gson.fromJson(jsonObject.getJSONArray("my_networks").toString(), MyNetwork[].class);
                        FriendNetwork[] friendNetworks = gson.fromJson(jsonObject.getJSONArray("friend_networks").toString(), FriendNetwork[].class);
                        listView.setAdapter(new NetworkAdapter(context, Arrays.asList(myNetworks), Arrays.asList(friendNetworks)));
                    } else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... strings) {
                String URL = "https://app.example/api/get_networks";
                HashMap<String, Object> postData = new HashMap<>();
                try {
                    // The id comes from the saved user; if that object lacks "id", user_id is left
                    // out of the request.
                    postData.put("user_id", Utils.getLoggedinUserObj(context).getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return rh.sendPostRequest(URL, postData);
            }
        }.execute();
    }
}
